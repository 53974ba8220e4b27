/*
 * Lazily creates one shared pool, a FifoPriorityThreadPoolExecutor with one thread per available
 * processor. Tasks are submitted and their results are not tracked. Submission failures are
 * swallowed unless the caller asks for them to be rethrown.
 */
package co.mellevel.lib.stat.executor;

import java.util.concurrent.ExecutorService;

public class PriorityExecutor {

    /**
     * Volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile PriorityExecutor instance;
    private final ExecutorService executor;

    private PriorityExecutor() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // Gives eight threads on an eight-core device; max keeps at least one thread.
        int threadSize = Math.max(1, cpuCount);
        executor = new FifoPriorityThreadPoolExecutor(threadSize);
    }

    public static PriorityExecutor getInstance() {
        if (instance == null) {
            synchronized (PriorityExecutor.class) {
                if (instance == null) {
                    instance = new PriorityExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(final Runnable task) {
        submit(task, false);
    }

    public void submit(final Runnable task, boolean throwable) {
        try {
            // The returned Future is discarded, so exceptions thrown inside a task do not reach
            // the caller.
            executor.submit(task);
        } catch (Throwable t) {
            if (throwable) {
                throw t;
            }
        }
    }
}
