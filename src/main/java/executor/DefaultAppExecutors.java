/*
 * Supplies the app's two executors. The main executor posts each runnable to a Handler on the main
 * looper. The background executor is a BackgroundExecutor that wraps the executor passed to the
 * constructor.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import concurrent.BackgroundExecutor;

import java.util.concurrent.Executor;

public class DefaultAppExecutors implements AppExecutors {
    //主线程的执行器
    private final Executor mainExecutor;
    //后台线程的执行器
    private final BackgroundExecutor backgroundExecutor;
    //主线程的Handler
    private final Handler mainHandler;
    
    public DefaultAppExecutors(Executor paramExecutor) {
        mainHandler = new Handler(Looper.getMainLooper());
        // execute only posts the runnable, so it runs on a later main-loop turn even when called
        // from the main thread.
        mainExecutor = new Executor() {
            public void execute(Runnable param1Runnable) {
                postToMain(param1Runnable);
            }
        };
        backgroundExecutor = new BackgroundExecutor(paramExecutor);
    }
    
    public Executor getMainExecutor() {
        return mainExecutor;
    }
    
    public BackgroundExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    @Override
    public void executeInBackground(Runnable r) {
        backgroundExecutor.execute(r); // 提交到后台执行器
    }

    /**
     * The Handler is bound to the main looper in the constructor, so the runnable runs on the main
     * thread whatever thread calls this.
     */
    public void postToMain(Runnable paramRunnable) {
        mainHandler.post(paramRunnable);
    }
}
