package co.mellevel.lib.stat.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PriorityExecutorTest {

    private static class Task implements Runnable, Prioritized {
        private final String name;
        private final Priority priority;
        private final List<String> ran;
        private final CountDownLatch done;

        Task(String name, Priority priority, List<String> ran, CountDownLatch done) {
            this.name = name;
            this.priority = priority;
            this.ran = ran;
            this.done = done;
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            ran.add(name);
            done.countDown();
        }
    }

    /**
     * Every pool thread but one is held, and the last one is held until all tasks are queued, so
     * the queued tasks then run one after another in the order the pool picks them.
     */
    @Test
    public void queuedTasksRunByPriorityThenInSubmissionOrder() throws Exception {
        PriorityExecutor executor = PriorityExecutor.getInstance();
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors());
        CountDownLatch started = new CountDownLatch(threads);
        CountDownLatch releaseFirst = new CountDownLatch(1);
        CountDownLatch releaseRest = new CountDownLatch(1);
        for (int i = 0; i < threads; i++) {
            CountDownLatch hold = i == 0 ? releaseFirst : releaseRest;
            executor.execute(() -> {
                started.countDown();
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        assertTrue("all pool threads busy", started.await(10, TimeUnit.SECONDS));

        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(6);
        executor.execute(new Task("low-1", Priority.LOW, ran, done));
        executor.execute(new Task("normal-1", Priority.NORMAL, ran, done));
        executor.execute(new Task("high-1", Priority.HIGH, ran, done));
        executor.execute(() -> {
            ran.add("plain");
            done.countDown();
        });
        executor.execute(new Task("low-2", Priority.LOW, ran, done));
        executor.execute(new Task("high-2", Priority.HIGH, ran, done));

        releaseFirst.countDown();
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            releaseRest.countDown();
        }
        assertEquals(List.of("high-1", "high-2", "normal-1", "plain", "low-1", "low-2"), ran);
    }
}
