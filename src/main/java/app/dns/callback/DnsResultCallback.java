package app.dns.callback;

import app.dns.result.DnsResult;

public interface DnsResultCallback {
    /**
     * Delivers one lookup outcome; key names the request it answers.
     */
    void onResult(String key, DnsResult result);
}
