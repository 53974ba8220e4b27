package app.dns;

import app.util.Logger;

/**
 * Collects the outcome of failed lookups.
 */
public final class DnsListeners {
    private DnsListeners() {
    }

    public static void reportResult(DnsResultListener listener, String key, String msg) {
        Logger.debug("TAG_DnsListeners", "lookup of (%s) failed: %s", key, msg);
    }
}
