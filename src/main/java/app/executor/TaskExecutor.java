package app.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared fixed-size thread pool for running background tasks.
 */
public class TaskExecutor {

    /**
     * volatile makes the double-checked locking publish a fully built instance.
     */
    private static volatile TaskExecutor instance;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    private final ExecutorService executor;


    private TaskExecutor() {
        // The pool is sized for blocking work, for example 8 cores give 41 threads, all kept alive
        // for the process lifetime.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 5 + 1);
    }

    /**
     * Run given task in a separate thread asynchronously without waiting for results,
     * swallowing any error thrown while submitting it.
     *
     * @param task {@link Runnable} object
     */
    public void execute(Runnable task) {
        submit(task, false);
    }

    /**
     * Submit given task in a separate thread asynchronously without waiting for results.
     *
     * @param task {@link Runnable} object
     * @param rethrow whether an error thrown while submitting is rethrown
     */
    public void submit(Runnable task, boolean rethrow) {
        try {
            // The returned Future is dropped, so an exception thrown inside the task is never seen
            // here.
            executor.submit(task); // ignore the results
        } catch (Throwable throwable) {
            // A submit failure such as rejection is dropped unless rethrow is set.
            if (rethrow) throw throwable;
        }
    }
}
