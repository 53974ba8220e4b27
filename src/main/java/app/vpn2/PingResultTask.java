/*
 * Sends a ping-result JSON report to the server at low priority on an executor. It adds the
 * current user's id to the given payload before posting, and logs both the request and the
 * response.
 */
package app.vpn2;

import app.api2.ReportApiDelegate;
import app.util.Logger;
import app.vpn.VpnUserState;

import android.content.Context;

import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;

import org.json.JSONObject;

public class PingResultTask implements Runnable, Prioritized {

    private final JSONObject payload;

    private final Context appContext;

    PingResultTask(Context context, JSONObject payload) {
        this.appContext = context.getApplicationContext();
        this.payload = payload;
    }

    @Override
    public int getPriority() {
        return Priority.LOW.ordinal();
    }

    @Override
    public void run() {
        try {
            // Changes the caller's payload object in place. A null VpnUserState.userInfo throws
            // here and lands in the catch, so nothing is sent.
            payload.put("user_id", VpnUserState.userInfo.userId);
            Logger.warn("api-ping", "Send ping result %s", payload);
            String response = ReportApiDelegate.sendPingResult(appContext, payload.toString());
            Logger.warn("api-ping", "Send ping result resp %s", response);
        } catch (Throwable throwable) {
            // Catching Throwable keeps any failure, including errors, from escaping the executor
            // thread.
            Logger.errorWithThrowable("api-ping", throwable, "sendPingResult Exception");
        }
    }
}
