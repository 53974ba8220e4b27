package app.dns;

import android.content.Context;

import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stat events of the DGA lookups, keyed by the looked-up domain.
 */
public final class StatReporter {
    private StatReporter() {
    }

    public static void report(Context context, String event, String domain) {
        StatAgent.onEvent(context, event, "domain", domain);
    }

    public static void reportWithExtras(Context context, String event, String domain, Map<String, String> extras) {
        Map<String, String> params = new HashMap<>(extras);
        params.put("domain", domain);
        StatAgent.onEvent(context, event, params);
    }
}
