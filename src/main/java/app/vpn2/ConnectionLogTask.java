/*
 * Builds and sends one connection report per VPN connection. Builder.build checks that a start
 * time, a logged-in user, a server and a port are present, turns the start time into a duration
 * and picks a protocol label, then creates the task; a null result means nothing should be
 * reported. When the task runs on an executor that honours its NORMAL priority, it first saves
 * changed connection counters to settings. submitLog then assembles a JSON record from server,
 * port, device, identifier and VIP details and posts it, raising a start event and, if the reply
 * parses as JSON, a success event.
 */
package app.vpn2;

import app.api2.ReportApiDelegate;
import ipsec.IkeTemplate;
import account.UserInfo;
import app.userprop.UserPropertyUtil;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.UrlEngine;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.Prioritized;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionLogTask implements Runnable, Prioritized {

    private final Context context;
    private final Port port;
    private final VpnServer server;
    private final String protocol;
    /**
     * Duration in milliseconds computed by Builder.build; its sign depends on whether the builder
     * was in reconnect mode.
     */
    private final long connTime;
    private final int connCount;
    private final int dailyConnCount;
    private final String sid;

    /**
     * These are shared by all tasks in the process and start at 0. They hold the counts from the
     * previous run, so settings are written only when a count changes, and a first run with a
     * count of 0 writes nothing.
     */
    private static int lastConnCount;
    private static int lastDailyConnCount;

    private final String plugin, pluginName;


    @Override
    public int getPriority() {
        return Priority.NORMAL.ordinal();
    }

    @Override
    public void run() {
        if (connCount != lastConnCount) {
            VpnSettings.setVisibleConnectCount(context, connCount);
        }

        if (dailyConnCount != lastDailyConnCount) {
            VpnSettings.setDailyConnectCount(context, dailyConnCount);
        }

        lastConnCount = connCount;
        lastDailyConnCount = dailyConnCount;

        submitLog();
    }

    private ConnectionLogTask(
            Context context,
            long connTime,
            VpnServer server,
            String protocol,
            Port port,
            int connCount,
            int dailyConnCount,
            String sid
    ) {
        // Keeping the application context means a queued task holds no reference to the caller's
        // own context.
        this.context = context.getApplicationContext();
        this.connTime = connTime;
        this.server = server;
        this.protocol = protocol;
        this.port = port;
        this.connCount = connCount;
        this.dailyConnCount = dailyConnCount;
        // port must be non-null here; build calls this constructor only after checking both server
        // and port.
        this.plugin = port.plugin;
        this.pluginName = port.pluginName;
        this.sid = sid;
    }

    private JSONObject buildLogJson(UserInfo user) {
        // Without a server or a port there is nothing to report; when VpnHelper.isTurboLite holds,
        // an event names which one was missing.
        if (server == null || port == null) {
            if (VpnHelper.isTurboLite(context)) {
                StatAgent.onEvent(context, "conn_log_" + (server == null ? "server" : "port") + "_null");
            }
            return null;
        }

        // The identifier is read from settings first and fetched from its client only when nothing
        // is stored yet. A fetched non-empty id is saved, so later reports skip the fetch, and any
        // failure leaves the id empty and its field out of the record.
        String playStr = VpnSettings.getStringValue(context, "play_service_id_no_hex");
        if (TextUtils.isEmpty(playStr)) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String temp = info.getId();
                if (!TextUtils.isEmpty(temp)) {
                    playStr = temp;
                    VpnSettings.setStringValue(context, "play_service_id_no_hex", playStr);
                }
            } catch (Exception e) {
                //ignore
            }
        }

        // Same caching pattern for the second advertising identifier, fetched through the second
        // advertising-id client.
        String oaId = VpnSettings.getStringValue(context, "oa_id_no_hex");
        if (TextUtils.isEmpty(oaId)) {
            try {
                com.huawei.hms.ads.identifier.AdvertisingIdClient.Info info = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
                String temp = info.getId();
                if (!TextUtils.isEmpty(temp)) {
                    oaId = temp;
                    VpnSettings.setStringValue(context, "oa_id_no_hex", oaId);
                }
            } catch (Exception e) {
                //ignore
            }
        }

        try {
            JSONObject json = new JSONObject();
            json.put("token", user.token);
            json.put("user_id", user.userId);
            json.put("is_vip", user.isVip());
            json.put("user_country", DeviceInfo.getRegion(context));
            if (!TextUtils.isEmpty(VpnUserState.userToken)) {
                json.put("user_ip", VpnUserState.userToken);
            }

            json.put("host", server.host);
            json.put("city", server.area);

            json.put("svr_rec", server.recommendType.name());
            json.put("svr_load", server.load);
            json.put("svr_ping", port.delay);

            // Template ids are sent only for IKEv2, the label build gives to servers whose
            // protocol is "ipsec".
            if (TextUtils.equals("IKEv2", protocol)) {
                json.put("template_id_remote", VpnSettings.getTemplateId(context, user.isVip()));
                json.put("template_id_used", IkeTemplate.getUsedTemplateId(context));
            }

            json.put("protocol", protocol);
            json.put("port", port.port);
            json.put("network_type", DeviceInfo.getNetworkInfo(context));
            json.put("version_name", DeviceInfo.getVersionName(context));
            json.put("version_code", DeviceInfo.getVersionCode(context));
            json.put("channel_name", DeviceInfo.getChannel(context));
            json.put("system_language", Locale.getDefault().toString());

            json.put("conn_time", connTime);

            json.put("app_type", VpnHelper.getAppType(context));
            json.put("serverlist_at_ms", VpnSettings.getServerListAtMs(context));
            // Plugin fields appear only when the port has plugin text; formatPluginTag shortens
            // xray configs to a tag and a port.
            if (!TextUtils.isEmpty(plugin)) {
                json.put("plugin_started", VpnAgent.pendingConnectNow);
                json.put("plugin", formatPluginTag(pluginName, plugin));
            }

            if (!TextUtils.isEmpty(playStr)) {
                json.put("play_service_id", playStr);
            }
            if (!TextUtils.isEmpty(oaId)) {
                json.put("device_oa_id", oaId);
            }

            // Counters of 0 or below are left out rather than sent as zero.
            if (connCount > 0) {
                json.put("conn_count", connCount);
            }

            if (dailyConnCount > 0) {
                json.put("daily_conn_count", dailyConnCount);
            }

            String installer = getInstallerId();
            json.put("installer", installer);

            String userGroup = VpnSettings.getUserGroup(context);
            if (!TextUtils.isEmpty(userGroup)) {
                json.put("user_group", userGroup);
            }

            if (!TextUtils.isEmpty(sid)) {
                json.put("conn_sid", sid);
            }

            String blockInfo = BlockTestManager.getTestGroupName();
            if (!TextUtils.isEmpty(blockInfo)) {
                json.put("block_test_group", blockInfo);
            }

            VpnAgent vpnAgent = VpnAgent.getInstance(context);
            json.put("select_source", vpnAgent.isAutoSelectServer() ? "auto" : "manual");

            //VIP字段
            addVipFields(json);
            return json;
        } catch (Throwable e) {
            //ignore
        }
        // Reached only when filling the record threw; any Throwable, such as one from a null user
        // passed in, drops the whole report.
        return null;
    }

    /**
     * Adds order and product details only while VpnUserState reports an active VIP, so non-VIP
     * records carry just the is_vip flag taken from the user object. An orderSource of 0 is sent
     * as an empty string and any other value as the number.
     */
    private void addVipFields(JSONObject json) {
        if (!VpnUserState.isVipActive()) {
            Logger.error("api-conn-log", "user is not VIP, skip...");
            return;
        }

        try {
            json.put("vip_category", VpnSettings.getVipCategory(context));
            json.put("remain_hours", VpnSettings.getRemainHours(context));
            json.put("product_category", VpnSettings.getProductCategory(context));
            json.put("product_id", VpnSettings.getProductId(context));

            int orderSource = VpnSettings.getOrderSource(context);
            if (orderSource == 0) {
                json.put("order_source", "");
            } else {
                json.put("order_source", orderSource);
            }
            json.put("order_status", VpnSettings.getOrderStatus(context));
            Logger.debug("api-conn-log", ">>submit connection log: " + withoutToken(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Copy of the log as text without the user token, for logging only
    private static String withoutToken(JSONObject json) {
        try {
            // Re-parsing the text gives an independent copy, so removing the token leaves the
            // record that is sent untouched; a parse failure yields an empty string.
            JSONObject copy = new JSONObject(json.toString());
            copy.remove("token");
            return copy.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The installer package name, or "unknown" when none is recorded, is joined to this app's
     * package name and Base64-encoded without line breaks; for example, "unknown" and "x.y" give
     * the Base64 of "unknown#x.y".
     */
    private String getInstallerId() {
        PackageManager manager = context.getPackageManager();
        String name = manager.getInstallerPackageName(context.getPackageName());
        if (TextUtils.isEmpty(name)) {
            name = "unknown";
        }
        // only the reported property is cut to 72 chars, the encoded id keeps the full name
        String reported = name.length() > 72 ? name.substring(0, 72) : name;
        UserPropertyUtil.reportProperty(context, "installer", reported);

        String installer = name + "#" + context.getPackageName();
        return android.util.Base64.encodeToString(installer.getBytes(), Base64.NO_WRAP);
    }

    /**
     * A response counts as valid when it parses as either a JSON object or a JSON array; null or
     * empty text is invalid.
     */
    private boolean isValidJson(String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        try {
            new JSONObject(response);
        } catch (JSONException ex) {
            try {
                new JSONArray(response);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    private void submitLog() {
        UrlEngine.addBackupApiServer(context);
        try {
            // The user is read from VpnUserState when the task runs, not when it was built.
            JSONObject json = buildLogJson(VpnUserState.userInfo);
            if (json == null) {
                return;
            }
            StatAgent.onEvent(context, "report_connection_log_start");
            Logger.warn("api-conn-log", "submit conn log" + withoutToken(json));
            String response = ReportApiDelegate.sendConnectionLog(context, json.toString());
            Logger.warn("api-conn-log", "submit conn log resp %s", response);
            // The success event needs only a reply that parses as JSON, and its contents are not
            // checked; a failed send is swallowed, leaving only the start event.
            if (isValidJson(response)) {
                StatAgent.onEvent(context, "report_connection_log_success");
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * For pluginName "xray", plugin is parsed as a JSON array. The result is the first element's
     * tag (or "empty"), a colon, then the text between the first ":" and the first "," after the
     * first occurrence of "port", e.g. [{"tag":"out","port":443,"id":1}] gives "out:443". An empty
     * array gives ":" plus the port text, and a parse error or a non-object first element gives
     * "null". Other plugin names return plugin unchanged.
     */
    public static String formatPluginTag(String pluginName, String plugin) {
        if ("xray".equals(pluginName)) {
            try {
                StringBuilder buffer = new StringBuilder();
                JSONArray jsonArray = new JSONArray(plugin);
                if (jsonArray.length() > 0) {
                    JSONObject object0 = jsonArray.optJSONObject(0);
                    String tag = object0.optString("tag", "empty");
                    buffer.append(tag);
                }

                buffer.append(":");
                int index = plugin.indexOf("port");
                if (index > -1) {
                    int begin = plugin.indexOf(":", index);
                    int end = plugin.indexOf(",", index);
                    if (begin > -1 && end > -1) {
                        buffer.append(plugin.substring(begin + 1, end));
                    }
                }
                return buffer.toString();
            } catch (Exception e) {
                //ignore
            }
            return "null";
        } else {
            return plugin;
        }
    }

    /**
     * Collects connection details; build turns them into a task, or returns null when the
     * connection should not be reported.
     */
    public static class Builder {
        private final Context context;
        private VpnServer server;
        private Port port;
        private long time;
        private boolean reconnect;
        private int connCount;
        private int dailyConnCount;
        private String sid;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTime(long time) {
            this.time = time;
            return this;
        }

        public Builder setReconnect(boolean reconnect) {
            this.reconnect = reconnect;
            return this;
        }

        public Builder setConnCount(int connCount) {
            this.connCount = connCount;
            return this;
        }

        public Builder setDailyConnCount(int dailyConnCount) {
            this.dailyConnCount = dailyConnCount;
            return this;
        }

        public Builder setPort(Port port) {
            this.port = port;
            return this;
        }

        public Builder setServer(VpnServer server) {
            this.server = server;
            return this;
        }

        public Builder setSid(String sid) {
            this.sid = sid;
            return this;
        }

        public ConnectionLogTask build() {
            // No start time, or no logged-in user (null or userId 0), means there is no connection
            // to report.
            if (time == 0 || VpnUserState.userInfo == null || VpnUserState.userInfo.userId == 0) {
                return null;
            }   //no connection info

            long timeVal;
            // In reconnect mode, time is a past start moment and the duration is how long ago it
            // was, which must fall within 0 to 60000 ms: a time 5 seconds ago gives 5000, and one
            // 2 minutes ago gives null. Otherwise the value is time minus now, unchecked.
            if (reconnect) {
                timeVal = System.currentTimeMillis() - time;
                if (timeVal < 0 || timeVal > 1000 * 60) {
                    return null;
                }
            } else {
                timeVal = time - System.currentTimeMillis();
            }

            // When isTurboLite holds, a missing server or port is also sent to error reporting
            // before build returns null below.
            if (VpnHelper.isTurboLite(context)) {
                if (server == null) {
                    DeviceInfo.reportError(new IllegalArgumentException("conn_log_server_null"));
                }
                if (port == null) {
                    DeviceInfo.reportError(new IllegalArgumentException("conn_log_port_null"));
                }
            }

            if (server != null && port != null) {
                String protocol;
                // The protocol label maps "ipsec" to "IKEv2" and "wg" to "WG". "ssr" and "issr"
                // keep their names, and any other server protocol falls back to the port's proto.
                if (TextUtils.equals(server.protocol, "ipsec")) {
                    protocol = "IKEv2";
                } else if (TextUtils.equals(server.protocol, "ssr")) {
                    protocol = "ssr";
                } else if (TextUtils.equals(server.protocol, "issr")) {
                    protocol = "issr";
                } else if (TextUtils.equals(server.protocol, "wg")) {
                    protocol = "WG";
                } else {
                    protocol = port.proto;
                }

                return new ConnectionLogTask(context, timeVal, server, protocol, port, connCount, dailyConnCount, sid);
            } else {
                return null;
            }
        }
    }
}
