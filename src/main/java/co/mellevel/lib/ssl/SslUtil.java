/*
 * Bridges app code to the native SSL layer. reportAppInfo gathers app, device, network and asset
 * certificate data into one JSON object and hands it to n0; requestApi maps an API name to a
 * numeric id, sends it through n1 and unpacks the JSON response. The ssl_config remote config
 * entry and its ssl_apis array decide whether native events are sent and which APIs count as
 * enabled. Unknown API names produce null or false rather than an error.
 */
package co.mellevel.lib.ssl;

import app.util.JsonUtil;
import app.util.DeviceInfo;
import app.util.Logger;

import app.vpn.ChannelConfig;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;

import app.config.RemoteConfigManager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.model.HttpResponse;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.Http422Exception;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SslUtil {

    // API names mapped to the ids the native layer expects
    private static final Map apiIds = new HashMap<String, Integer>() {{
        // requestApi and isApiEnabled both look names up here; a name missing from this map makes
        // them return null and false.
        put("activate_user", 1000);
        put("get_servers", 1001);
        put("ping_proxy", 1002);
        put("query_remain", 1003);
        put("query_traffic", 1004);
        put("get_ov_config", 1005);
        put("dns_ip_bind", 1006);
        put("send_proxy_summary", 2000);
        put("send_conn_log", 2001);
        put("send_ping_result", 2002);
        put("report_diagnose", 2003);
        put("report_bypass_detect", 2004);
        put("report_firebase_token", 2005);
        put("analytics_event", 2006);
        put("verify_subs_order", 3000);
    }};

    /**
     * Keeps each ChannelConfig supported key whose asset text is non-empty, keyed by that name;
     * keys with missing or empty assets are left out of the object.
     */
    private static JSONObject buildCertParams(Context context) {
        JSONObject certs = new JSONObject();
        for (String key : ChannelConfig.supportedKeys) {
            String value = VpnHelper.readAssetText(context, key);
            if (!TextUtils.isEmpty(value)) {
                try {
                    certs.put(key, value);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return certs;
    }

    /**
     * Returns an empty or partial list when the native result is not valid JSON array text; the
     * error is logged instead of thrown.
     */
    public static List getProxyBypassIps() {
        ArrayList<String> ips = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(SslNativeUtil.n3());
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonArray.optString(i);
                ips.add(jsonArray.optString(i));
            }
        } catch (JSONException e) {
            Logger.error("TAG_sslUtil", "getProxyBypassIps, err:" + e.getMessage());
        }
        return ips;
    }

    /**
     * Returns an empty string when the context is null, there is no connectivity service, no
     * network is active, or no IPv4 server is found.
     */
    public static String getSystemDns(Context context) {
        String dns = "";
        if (context == null) return dns;

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return dns;

        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        if (activeInfo == null) return dns;

        LinkedList<String> DnsList = new LinkedList<>();
        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo info = connectivityManager.getNetworkInfo(network);
            // Only networks of the same type as the active one contribute servers, so several such
            // networks are merged in getAllNetworks order.
            if (info == null || info.getType() != activeInfo.getType()) continue;
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            if (linkProperties == null) continue;
            List<InetAddress> addressList = linkProperties.getDnsServers();
            for (InetAddress address : addressList) {
                DnsList.add(address.getHostAddress());
            }
        }
        // first IPv4 DNS server
        for (String ip : DnsList) {
            // A colon marks an IPv6 literal, so an address like fe80::1 is skipped and the first
            // dotted IPv4 address wins.
            if (!ip.contains(":")) {
                dns = ip;
                break;
            }
        }
        return dns;
    }

    /**
     * Fills a JSON object with header-style and device fields, then passes its string form to n0;
     * a JSONException is rethrown unchecked.
     */
    public static void reportAppInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            info.put("X-App-Type", VpnHelper.getAppType(context));
            info.put("X-App-Ver-Name", DeviceInfo.getVersionName(context));
            info.put("X-App-Ver-Code", DeviceInfo.getVersionCode(context));
            info.put("X-Country", DeviceInfo.getRegion(context));
            info.put("X-Device-Model", VpnHelper.getDeviceModel());
            info.put("X-Device-Name", VpnHelper.getDeviceName(context));
            info.put("X-Country", DeviceInfo.getRegion(context));
            info.put("User-Agent", VpnHelper.buildUserAgent(context));
            info.put("Accept-Language", Locale.getDefault().toString());
            info.put("Accept-Language", Locale.getDefault().toString());
            info.put("imsi", DeviceInfo.getSimOperator(context));
            info.put("app_uuid", VpnSettings.getOrCreateUuid(context));
            info.put("system_dns", getSystemDns(context));
            info.put("uuid_create_time", VpnSettings.getActivateTime(context));
            info.put("log_allowed", Logger.isLoggable(Log.DEBUG));
            info.put("use_debug_config", Logger.debugConfig);
            info.put("network_type", DeviceInfo.getNetworkInfo(context));
            info.put("channel", DeviceInfo.getChannel(context));
            info.put("network_proxy_info", DeviceInfo.getProxyUrl(context));
            info.put("platform_version", String.valueOf(Build.VERSION.SDK_INT));
            // The cache directory's absolute path is the file path handed to native code.
            info.put("app_file_path", context.getCacheDir().getAbsolutePath());

            JSONObject certParams = buildCertParams(context);
            info.put("https_certs", certParams);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // n0 receives the application context, not the context the caller passed in.
        SslNativeUtil.n0(context.getApplicationContext(), info.toString());
    }

    /**
     * Sends with an empty extra-headers string; the results and exceptions are the same as
     * requestApi.
     */
    public static String request(String apiName, String httpPath, String params) throws AuthorizeException, Http422Exception {
        return requestApi(apiName, "", httpPath, params);
    }

    /**
     * Returns null for an unknown apiName, an unparsable response, or any unsuccessful code other
     * than 461 and 422. Those two throw AuthorizeException and Http422Exception carrying the body,
     * so a 461 never reaches the isSuccessful check.
     */
    public static String requestApi(String apiName, String extraHeaders, String httpPath, String params) throws AuthorizeException, Http422Exception {
        Integer intValue = (Integer) apiIds.get(apiName);
        if (intValue == null) return null;
        String response = SslNativeUtil.n1(intValue, extraHeaders, httpPath, params);
        HttpResponse httpResponse = JsonUtil.fromJson(response, HttpResponse.class);
        if (httpResponse == null) return null;

        if (httpResponse.code == 461) {
            throw new AuthorizeException(httpResponse.body);
        } else if (httpResponse.code == 422) {
            throw new Http422Exception(httpResponse.body);
        } else if (!httpResponse.isSuccessful()) {
            return null;
        }
        return httpResponse.body;
    }

    /**
     * True only when ssl_config exists and its ssl_apis array has at least one element.
     */
    private static boolean isSslConfigured() {
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOnly("ssl_config");
        if (json != null) {
            JSONArray jsonArray = json.optJSONArray("ssl_apis");
            return jsonArray != null && jsonArray.length() > 0;
        }
        return false;
    }

    /**
     * Events are dropped silently unless ssl_config lists at least one API.
     */
    public static void sendNativeEvent(String event, int eventType) {
        if (isSslConfigured()) SslNativeUtil.n2(event, eventType);
    }

    /**
     * Unknown names are false first. A one-element array holding 1 enables every mapped API;
     * otherwise the id's digits are searched for in the array's JSON text, so [1001,2000] enables
     * get_servers and send_proxy_summary.
     */
    public static boolean isApiEnabled(String apiName) {
        Integer apiId = (Integer) apiIds.get(apiName);
        if (apiId == null) return false;

        JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOnly("ssl_config");
        if (json != null) {
            JSONArray jsonArray = json.optJSONArray("ssl_apis");
            if (jsonArray != null) {
                if (jsonArray.length() == 1 && jsonArray.optInt(0) == 1) {
                    return true;
                }
                return jsonArray.toString().contains(String.valueOf(apiId));
            }
        }
        return false;
    }

}
