/*
 * Runs submitted tasks one at a time, in submission order, on one background thread shared by all
 * callers through a lazily built singleton.
 */
package co.mellevel.lib.strongswan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskRunner {

    private static volatile TaskRunner instance;

    static TaskRunner getInstance() {
        if (instance == null) {
            synchronized (TaskRunner.class) {
                if (instance == null) {
                    instance = new TaskRunner();
                }
            }
        }
        return instance;
    }

    private final ExecutorService executor;

    private TaskRunner() {
        executor = Executors.newSingleThreadExecutor();
    }

    void execute(Runnable r) {
        // A task's exception is kept in the discarded Future, so it is not reported.
        executor.submit(r);
    }
}
