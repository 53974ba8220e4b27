package executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide executors of the server guard: the guard thread, a disk executor and a general
 * executor for network work.
 */
public class ExecutorProvider {

    private static volatile ExecutorProvider instance;

    private final ThreadHelper threadHelper = new ThreadHelper("server-guard");
    private final ExecutorService ioPool = Executors.newSingleThreadExecutor();
    private final IoExecutor ioExecutor = ioPool::execute;
    private final Executor executor = Executors.newCachedThreadPool();

    public static ExecutorProvider getInstance() {
        if (instance == null) {
            synchronized (ExecutorProvider.class) {
                if (instance == null) {
                    instance = new ExecutorProvider();
                }
            }
        }
        return instance;
    }

    public ThreadHelper getThreadHelper() {
        return threadHelper;
    }

    public IoExecutor getIoExecutor() {
        return ioExecutor;
    }

    public Executor getExecutor() {
        return executor;
    }
}
