package app.vpn;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Protocol;

import app.util.DeviceInfo;

/**
 * OkHttp event listener.
 *
 * Tracks the last reached host address per Call.
 */
public class EventListeners extends EventListener {

    /**
     * Map from Call -> remote host address (as string).
     * Uses ConcurrentHashMap for thread safety.
     */
    private static final Map hostAddresses = new ConcurrentHashMap();

    /** The factory singleton — creates an EventListener per call. */
    public static final EventListener.Factory FACTORY = new EventListener.Factory() {
        @Override
        public EventListener create(okhttp3.Call call) {
            return new EventListeners(call);
        }
    };

    /**
     * The call is not used. All state lives in the static map.
     */
    EventListeners(Call call) {
        // nothing to do per-call
    }

    /**
     * Retrieves and removes the host address for a given call.
     */
    public static String popHostAddress(Call call) {
        // Returns null if nothing was recorded. The entry is removed so popped calls leave the
        // map; calls that are never popped keep their entry.
        String address = (String) hostAddresses.get(call);
        hostAddresses.remove(call);
        return address;
    }

    // --- EventListener overrides ---

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy,
                               Protocol protocol, IOException ioException) {
        // Later events overwrite earlier ones: start records the target, a failure the address
        // that failed, and an acquired connection the actual peer.
        String hostAddress = inetSocketAddress.getAddress().getHostAddress();
        hostAddresses.put(call, hostAddress);
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioException);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        String hostAddress = inetSocketAddress.getAddress().getHostAddress();
        hostAddresses.put(call, hostAddress);
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        try {
            // getInetAddress is null on an unconnected socket. The resulting error is reported
            // rather than passed into OkHttp.
            String hostAddress = connection.socket().getInetAddress().getHostAddress();
            hostAddresses.put(call, hostAddress);
        } catch (Throwable th) {
            DeviceInfo.reportError(th);
        }
    }
}
