/*
 * Keeps one lazily created, shared executor so that tasks run one at a time in the order they are
 * submitted. Submission errors are ignored unless rethrowing is requested.
 */
package co.mellevel.lib.stat.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 单线程执行器
 */
public class SingleExecutor {

    private static volatile SingleExecutor instance;
    private final ExecutorService executor;

    private SingleExecutor() {
        // Its single worker means a long task delays every task queued after it.
        executor = Executors.newSingleThreadExecutor();
    }

    public static SingleExecutor getInstance() {
        if (instance == null) {
            synchronized (SingleExecutor.class) {
                if (instance == null) {
                    instance = new SingleExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(final Runnable task) {
        submit(task, false);
    }

    /**
     * With throwable true, a submission error such as a rejection is rethrown; execute passes
     * false, so such errors are silently dropped.
     */
    public void submit(final Runnable task, boolean throwable) {
        try {
            executor.submit(task);
        } catch (Throwable t) {
            if (throwable) {
                throw t;
            }
        }
    }
}
