/*
 * Keeps the latest cumulative receive and send totals, plus the increase since the previous
 * update, in one static array, and pushes every update to the registered listeners under the class
 * lock.
 */
package app.vpn;

import java.util.Iterator;
import java.util.Vector;

/**
 * Observable traffic counters. All public methods are synchronized.
 */
public abstract class TrafficMonitor {
    private static long[] counters = new long[]{0, 0, 0, 0};

    private static Vector listeners = new Vector();

    public interface TrafficListener {
        void onTrafficUpdate(long totalRecv, long totalSend, long appRecv, long appSend);
    }

    public static synchronized void addListener(TrafficListener listener) {
        if (!listeners.contains(listener)) {
            // A new listener is given the current values at once, before it is added; registering
            // the same listener twice is ignored.
            listener.onTrafficUpdate(counters[0], counters[1], counters[2], counters[3]);
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(TrafficListener listener) {
        listeners.remove(listener);
    }

    public static synchronized void updateTraffic(long totalRecv, long totalSend) {
        // Increases are measured against the previous totals and clamped at zero: totals going
        // from 1000 to 800 report 0 rather than -200.
        long recvDelta = Math.max(0L, totalRecv - counters[0]);
        counters[2] = recvDelta;
        long sendDelta = Math.max(0L, totalSend - counters[1]);
        counters[3] = sendDelta;
        counters = new long[]{totalRecv, totalSend, recvDelta, sendDelta};
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            ((TrafficListener) iterator.next()).onTrafficUpdate(totalRecv, totalSend, recvDelta, sendDelta);
        }
    }
}
