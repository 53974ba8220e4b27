package co.mellevel.lib.strongswan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs charon's HTTP fetches (CRL / OCSP) on a pool that exists only while a connection is
 * being set up or up; disable() cancels what is still running.
 */
public final class SimpleFetcher {
    private static ExecutorService executor;

    private SimpleFetcher() {
    }

    public static synchronized void enable() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
    }

    public static synchronized void disable() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public static synchronized boolean isEnabled() {
        return executor != null;
    }
}
