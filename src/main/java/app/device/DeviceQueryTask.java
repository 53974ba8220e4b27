/*
 * Fetches the devices bound to the signed-in account and caches them locally. run() sends the
 * current user id from VpnUserState through AuthRequests.queryBinding, parses the reply and hands
 * it to saveDevices, which writes the "devices" array into AccountStore. Each outcome (success,
 * empty reply or exception) is then posted to the main thread through a Handler on the main
 * Looper. VipStateTask submits this task to PriorityExecutor once an OAuth token is received.
 */
package app.device;

import account.AccountStore;
import app.util.Logger;
import app.vpn.VpnUserState;
import co.mellevel.lib.account.oauth.net.request.AuthRequests;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import callback.QueryCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceQueryTask implements Runnable {
    private final Context context;
    /**
     * Bound to the main Looper, so the result hooks posted from run() execute on the UI thread
     * whatever thread run() itself is on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public DeviceQueryTask(Context context, QueryCallback callback) {
        this.context = context;
    }

    private void onQuerySucceeded() {
    }

    private void onQueryError(Exception e) {
    }

    private void onEmptyResponse() {
    }

    /**
     * A non-empty "devices" array is stored as its JSON text, and a missing or empty one stores an
     * empty string so an earlier list is overwritten; a null source leaves the store untouched.
     */
    private static void saveDevices(Context context, JSONObject source) {
        if (source != null) {
            JSONArray boundArr = source.optJSONArray("devices");
            if (boundArr != null && boundArr.length() != 0) {
                Logger.debug("api-oauth", "Query devices>>Bound devices=" + boundArr);
                AccountStore.getInstance(context).saveDevices(boundArr.toString());
                return;
            }
            Logger.debug("api-oauth", "Query devices>>Bound devices list empty");
            AccountStore.getInstance(context).saveDevices("");
        }
    }

    @Override
    public void run() {
        // With no user loaded, or a user id of 0, no request is sent and no result hook is posted
        // at all.
        if (!(VpnUserState.userInfo == null || VpnUserState.userInfo.userId == 0)) {
            Logger.debug("api-oauth", "Query devices>> starting...");
            JSONObject json = new JSONObject();
            try {
                json.put("user_id", VpnUserState.userInfo.userId);
                String resp = AuthRequests.queryBinding(this.context, json.toString());
                // Covers both a null and an empty reply, which are reported apart from parse or
                // network exceptions.
                if (TextUtils.isEmpty(resp)) {
                    Logger.debug("api-oauth", "Query devices>> failed: response null");
                    this.handler.post(() -> onEmptyResponse());
                    return;
                }
                JSONObject obj = new JSONObject(resp);
                Logger.debug("api-oauth", "Query devices>> response: " + obj);
                saveDevices(this.context, obj);
                this.handler.post(() -> onQuerySucceeded());
            } catch (Exception e) {
                Logger.debug("api-oauth", "Query devices>> failed: " + e.getMessage());
                this.handler.post(() -> onQueryError(e));
            }
        }
    }
}
