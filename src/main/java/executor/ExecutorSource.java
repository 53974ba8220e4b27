package executor;

import app.concurrent.AppExecutors;

import java.util.concurrent.Executor;

/**
 * AppExecutors built from the server guard's executors: results come back on the guard thread,
 * fetches run on the general executor.
 */
public interface ExecutorSource extends AppExecutors {
    ThreadHelper getThreadHelper();

    Executor getExecutor();

    @Override
    default Executor callbackExecutor() {
        return getThreadHelper();
    }

    @Override
    default Executor networkExecutor() {
        return getExecutor();
    }
}
