/*
 * Keeps a failure count per url and notifies its listener the first time a url's count reaches the
 * threshold. isBlocked answers from the same count, and clear drops every count and reported flag
 * together. The threshold is read on each check, so setThreshold also reclassifies existing
 * counts.
 */
package co.mellevel.lib.serverguard;

import app.util.Logger;

import java.util.HashMap;
import java.util.Map;

class UrlFailureTracker {
    private final UrlFailureListener listener;
    private final Map counters = new HashMap();
    private int threshold = 1;

    UrlFailureTracker(UrlFailureListener listener) {
        this.listener = listener;
    }

    private class FailureCount {
        private int count = 0;
        private boolean reported = false;

        boolean isExceeded() {
            // With threshold 1, the default, a single failure blocks.
            return count >= getThreshold(UrlFailureTracker.this);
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

    private void report(String url, FailureCount c, String reason) {
        // Once reported, a url stays silent: with threshold 2 the second failure notifies and the
        // third does not, until clear.
        if (!c.isExceeded() || c.isReported()) return;
        c.setReported(true);
        listener.onUrlBlocked(url, reason);
    }

    public void clear() {
        counters.clear();
    }

    boolean isBlocked(String url) {
        FailureCount c = (FailureCount) counters.get(url);
        if (c == null) {
            return false;
        } else {
            return c.isExceeded();
        }
    }

    void recordFailure(String url, String reason) {
        FailureCount c = (FailureCount) counters.get(url);
        if (c == null) {
            c = new FailureCount();
            counters.put(url, c);
        }
        Logger.info("DNSG-FU", "url failed count: %s => %d", url, c.increment());
        report(url, c, reason);
    }

    void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    interface UrlFailureListener {
        void onUrlBlocked(String url, String reason);
    }

    static int getThreshold(UrlFailureTracker x0) {
        return x0.threshold;
    }
}
