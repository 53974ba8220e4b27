/*
 * Counts failures per ip and tells its listener once when an ip reaches the threshold.
 * recordFailure bumps the count and reports; isBlocked reads whether the count has reached the
 * threshold; clear forgets all counts, including the reported flags. The threshold is read at each
 * check, so changing it also changes whether existing counts are blocked.
 */
package co.mellevel.lib.serverguard;

import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

class IpFailureTracker {
    private final IpFailureListener listener;
    private final Map counters = new HashMap();
    private int threshold = 1;

    IpFailureTracker(IpFailureListener listener) {
        this.listener = listener;
    }

    private class FailureCount {
        private int count = 0;
        private boolean reported = false;

        boolean isExceeded() {
            return count >= getThreshold(IpFailureTracker.this);
        }

        boolean isReported() {
            return reported;
        }

        int increment() {
            return ++count;
        }

        void setReported(boolean reported) {
            this.reported = reported;
        }
    }

    private void report(String ip, FailureCount c, String reason) {
        // Reports only the first time the threshold is reached: with threshold 3 the third failure
        // calls onIpBlocked and the fourth does not.
        if (!c.isExceeded() || c.isReported()) return;
        c.setReported(true);
        listener.onIpBlocked(ip, reason);
    }

    public void clear() {
        counters.clear();
    }

    boolean isBlocked(String ip) {
        FailureCount count = (FailureCount) counters.get(ip);
        // An ip never recorded is not blocked, whatever the threshold.
        if (count == null) {
            return false;
        } else {
            return count.isExceeded();
        }
    }

    void recordFailure(String ip, String reason) {
        FailureCount count = (FailureCount) counters.get(ip);
        if (count == null) {
            count = new FailureCount();
            counters.put(ip, count);
        }
        Logger.info("DNSG-FIE", "ip failed count: %s => %d", ip, count.increment());
        report(ip, count, reason);
    }

    void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    interface IpFailureListener {
        void onIpBlocked(String ip, String reason);
    }

    static int getThreshold(IpFailureTracker x0) {
        return x0.threshold;
    }
}
