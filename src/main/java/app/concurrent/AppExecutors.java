package app.concurrent;

import java.util.concurrent.Executor;

/**
 * Executors a fetch task uses: fetches run on the network executor, results are delivered on the
 * callback executor.
 */
public interface AppExecutors {
    Executor callbackExecutor();

    Executor networkExecutor();
}
