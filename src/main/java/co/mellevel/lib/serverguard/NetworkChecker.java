/*
 * Reads current connectivity from NetworkTypeMonitor and passes it to the callback synchronously,
 * on the caller's thread, before checkNetwork returns.
 */
package co.mellevel.lib.serverguard;

import android.content.Context;

import app.network.NetworkTypeMonitor;

public abstract class NetworkChecker {
    public interface NetworkCallback {
        void onResult(boolean available);
    }

    public static void checkNetwork(final Context context, final NetworkCallback c) {
        final boolean available = NetworkTypeMonitor.getInstance(context).isConnected(context);
        c.onResult(available);
    }
}
