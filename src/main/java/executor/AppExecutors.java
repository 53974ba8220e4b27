/*
 * Declares a main executor, a background executor and a shortcut that runs work in the background.
 */
package executor;

import concurrent.BackgroundExecutor;

import java.util.concurrent.Executor;

public interface AppExecutors {

    Executor getMainExecutor();

    void executeInBackground(Runnable paramRunnable);

    BackgroundExecutor getBackgroundExecutor();
}
