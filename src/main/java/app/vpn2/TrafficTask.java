/*
 * Asks the server for a user's traffic usage, decides from the reply whether the user has gone
 * past the last limited tier, and records the outcome. run reports the max_rate_limit user
 * property as "1" or "0", then stores the request time and the raw reply under keys that end with
 * the user id. The callback given to the constructor is not kept.
 */
package app.vpn2;

import app.api2.MainApiDelegate;
import account.UserInfo;
import app.userprop.UserPropertyUtil;
import app.util.Logger;
import app.vpn.VpnSettings;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.Prioritized;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrafficTask implements Runnable, Prioritized {

    private final Context context;
    private final UserInfo user;

    public interface TrafficCallback {
    }

    public TrafficTask(Context context, UserInfo userInfo, TrafficCallback callback) {
        this.context = context.getApplicationContext();
        this.user = userInfo;
    }

    @Override
    public int getPriority() {
        return Priority.NORMAL.ordinal();
    }

    @Override
    public void run() {
        try {
            if (context == null) {
                Logger.info("TrafficTask", "mContext is null");
                throw new NullPointerException();
            }
            // A null user ends the run without reporting or storing anything.
            if (user == null) {
                Logger.info("TrafficTask", "mUser is null");
                return;
            }

            boolean reachMaxRate = false;
            long requestTime = System.currentTimeMillis();

            JSONObject json = new JSONObject();
            json.put("user_id", user.userId);

            Logger.info("TrafficTask", "params: " + json);
            String response = MainApiDelegate.queryTraffic(context, json.toString());
            Logger.debug("TrafficTask", "response: " + response);
            if (!TextUtils.isEmpty(response)) {
                JSONObject object = new JSONObject(response);
                long usedBytes = object.optLong("used_bytes");
                JSONArray configArray = object.optJSONArray("traffic_config");
                if (configArray != null && configArray.length() > 0) {
                    int index = -1;
                    // Scans from the end for the last tier whose threshold_bytes is -1. The limit
                    // counts as reached when that tier is first, or when used_bytes exceeds the
                    // threshold of the tier before it: tiers [1000, -1] with 1500 used bytes give
                    // true, and with 800 give false. No -1 tier, an empty array or an empty reply
                    // gives false.
                    for (int i = configArray.length() - 1; i >= 0; i--) {
                        JSONObject temp = configArray.getJSONObject(i);
                        if (temp != null && temp.optLong("threshold_bytes") == -1) {
                            index = i;
                            break;
                        }
                    }
                    if (index == 0 || (index > 0 && usedBytes > configArray.optJSONObject(index - 1).optLong("threshold_bytes"))) {
                        reachMaxRate = true;
                    }
                }
            }

            // These writes also run when the reply was empty, storing the reply as it came; a
            // thrown exception, such as one from a malformed reply, skips all three.
            UserPropertyUtil.reportProperty(context, "max_rate_limit", reachMaxRate ? "1" : "0");
            VpnSettings.openStore(context).encode("KEY_TRAFFIC_REQUEST_TIME" + user.userId, requestTime);
            VpnSettings.openStore(context).encode("key_remote_traffic" + user.userId, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
