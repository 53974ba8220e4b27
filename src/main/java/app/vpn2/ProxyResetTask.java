/*
 * Low-priority runnable that posts a proxy stats summary through ReportApiDelegate. It clears the
 * recorded summary data only when the reply is exactly "{}"; any other reply, including null,
 * leaves the data in place.
 */
package app.vpn2;

import app.api2.ReportApiDelegate;
import app.stat.ProxyStatRecorder;

import android.content.Context;

import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.Prioritized;

public class ProxyResetTask implements Runnable, Prioritized {
    private final Context context;
    private final ApiProxy proxy;
    private final String summary;

    public ProxyResetTask(Context context, ApiProxy proxy, String summary) {
        this.context = context.getApplicationContext();
        this.proxy = proxy;
        this.summary = summary;
    }

    @Override
    public int getPriority() {
        return Priority.LOW.ordinal();
    }

    @Override
    public void run() {
        String response = ReportApiDelegate.sendProxySummary(context, proxy, summary);
        // Comparing against the literal avoids a NullPointerException when the send returns null.
        if ("{}".equals(response)) {
            ProxyStatRecorder.getInstance(context).clearSummaryData();
        }
    }
}
