/*
 * Posts runnables either to the main thread's Looper or to a single background HandlerThread named
 * "pool". The first runInBackground call creates the background thread and its Handler, and later
 * calls reuse them, so background tasks run one at a time in post order.
 */
package app.vpn;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public abstract class ThreadUtils {

    private static final ScheduledThreadPoolExecutor backgroundExecutor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "pool");
        }
    });

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Handler backgroundHandler = null;

    private static void initBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("pool");
            // The thread is started before getLooper so its Looper exists to be returned. The
            // shown code never quits it.
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        initBackgroundHandler();
        backgroundHandler.post(runnable);
    }

}
