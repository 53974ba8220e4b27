package co.mellevel.lib.stat.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fixed-size pool whose queue orders tasks by {@link Prioritized#getPriority()} (tasks that are not
 * Prioritized count as {@link Priority#NORMAL}); tasks of equal priority run in submission order.
 */
public class FifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {

    private final AtomicLong sequence = new AtomicLong();

    public FifoPriorityThreadPoolExecutor(int poolSize) {
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>());
    }

    @Override
    public void execute(Runnable command) {
        super.execute(command instanceof PriorityFutureTask ? command : newTaskFor(command, null));
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new PriorityFutureTask<>(runnable, value, priorityOf(runnable), sequence.getAndIncrement());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new PriorityFutureTask<>(callable, priorityOf(callable), sequence.getAndIncrement());
    }

    private static int priorityOf(Object task) {
        return task instanceof Prioritized ? ((Prioritized) task).getPriority() : Priority.NORMAL.ordinal();
    }

    static final class PriorityFutureTask<T> extends FutureTask<T> implements Comparable<PriorityFutureTask<?>> {
        private final int priority;
        private final long order;

        PriorityFutureTask(Runnable runnable, T value, int priority, long order) {
            super(runnable, value);
            this.priority = priority;
            this.order = order;
        }

        PriorityFutureTask(Callable<T> callable, int priority, long order) {
            super(callable);
            this.priority = priority;
            this.order = order;
        }

        @Override
        public int compareTo(PriorityFutureTask<?> other) {
            int result = Integer.compare(priority, other.priority);
            return result != 0 ? result : Long.compare(order, other.order);
        }
    }
}
