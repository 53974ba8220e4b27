package executor;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One guard thread that runs its tasks in order, so state changed only on it needs no lock. The
 * thread starts on first use.
 */
public class ThreadHelper implements java.util.concurrent.Executor {

    private final String name;
    private ExecutorService thread;

    public ThreadHelper(String name) {
        this.name = name;
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Starts the guard thread if it is not running yet.
     */
    public synchronized void ensureReady() {
        if (thread == null) {
            thread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            });
        }
    }

    @Override
    public void execute(Runnable command) {
        ExecutorService target;
        synchronized (this) {
            ensureReady();
            target = thread;
        }
        target.execute(command);
    }
}
