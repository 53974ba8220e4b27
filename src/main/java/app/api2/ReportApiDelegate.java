/*
 * Wraps each ReportApi call in a static helper that passes BaseApiServiceDelegate an operation
 * key, a path, a body and an anonymous ReportServiceProvider mapping to the matching ReportApi
 * method. Failure handling differs per helper: some return null, the proxy summary returns an
 * empty string, the token report returns false, and the connection log and ping helpers let
 * exceptions propagate. reportEvent picks an ApiProxy from the VPN service state, builds a
 * single-event analytics payload with buildAnalyticsPayload and sends it through
 * sendBypassPackage.
 */
package app.api2;

import app.util2.AdjustUtil;

import app.api.AbstractApiCallFactory;
import app.api.BaseApiServiceDelegate;
import app.resource4.Strings;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.UrlEngine;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import android.content.Context;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.proxy.core.ApiProxy;

import com.mellevel.spkv.SpKV;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

import app.traceroute.VpnRouting;

public abstract class ReportApiDelegate {
    /**
     * Returns true whenever postRequest completes without throwing; the response text is
     * discarded, so a rejection in the response body still counts as true.
     */
    public static boolean reportFirebaseToken(Context context, String params) {
        try {
            BaseApiServiceDelegate.postRequest(context, "report_firebase_token", "/mms/account/v2/firebase/push/token/update", params, new ReportServiceProvider() {
                @Override
                public Call invokeCall(ReportApi apiService, Map<String, String> headers, String body) {
                    return apiService.reportFirebaseToken(headers, body);
                }
            });

            return true;
        } catch (Exception e) {
            Logger.error("ReportApiServiceDelegate", "reportFirebaseToken, Exception: " + e.getMessage());
        }

        return false;
    }

    public static String sendConnectionLog(Context context, String params) {
        return BaseApiServiceDelegate.postRequest(context, "send_conn_log", "/mms/report/v2/connection", params, new ReportServiceProvider() {
            @Override
            public Call invokeCall(ReportApi apiService, Map<String, String> heders, String body) {
                return apiService.sendConnectionLog(heders, body);
            }
        });
    }

    public static String sendPingResult(Context context, String params) {
        return BaseApiServiceDelegate.postRequest(context, "send_ping_result", "/mms/report/v2/ping", params, new ReportServiceProvider() {
            @Override
            public Call invokeCall(ReportApi apiService, Map<String, String> headers, String body) {
                return apiService.sendPingResult(headers, body);
            }
        });
    }

    public static String sendDiagnoseEvent(Context context, String params) {
        try {
            return BaseApiServiceDelegate.postRequest(context, "report_diagnose", "/mms/report/v2/diagnose/event", params, new ReportServiceProvider() {
                @Override
                public Call invokeCall(ReportApi apiService, Map<String, String> headers, String body) {
                    return apiService.sendDiagnoseEvent(headers, body);
                }
            });
        } catch (Exception e) {
            Logger.error("ReportApiServiceDelegate", "sendDiagnoseEvent, Exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Sends via requestWithProxy over the given apiProxy; on any exception it logs and returns an
     * empty string rather than null.
     */
    public static String sendProxySummary(Context context, ApiProxy apiProxy, String params) {
        try {
            return BaseApiServiceDelegate.requestWithProxy(context, apiProxy, "send_proxy_summary", "/mms/report/v2/proxy/summary", params, new ReportServiceProvider() {
                @Override
                public Call invokeCall(ReportApi apiService, Map<String, String> headers, String body) {
                    return apiService.sendProxySummary(headers, body);
                }
            });
        } catch (Exception e) {
            Logger.error("ReportApiServiceDelegate", "sendProxySummary, Exception: " + e.getMessage());
        }

        return "";
    }

    /**
     * Posts to the analytics endpoint through apiProxy with an empty string in the slot that
     * activation fills with its nonce; the response is discarded and exceptions are only logged.
     */
    public static void sendBypassPackage(Context context, ApiProxy apiProxy, String params) {
        try {
            BaseApiServiceDelegate.postRequestWithProxy(context, "analytics_event", apiProxy, "/mms/analytics/v2/events", params, "", new ReportServiceProvider() {
                @Override
                public Call invokeCall(ReportApi apiService, Map<String, String> headers, String body) {
                    return apiService.sendAnalyticsEvents(headers, body);
                }
            });
        } catch (Exception e) {
            Logger.error("ReportApiServiceDelegate", "sendBypassPackage, Exception: " + e.getMessage());
        }
    }

    /**
     * Chooses the bypass proxy when the VPN service is running and the VPN proxy otherwise, both
     * for the analytics path at index 0; the chosen proxy's address is what the payload reports as
     * remote_addr.
     */
    public static void reportEvent(Context context, String client, String country, String remoteAddr) {
        final String path = "/mms/analytics/v2/events";
        ApiProxy apiProxy;
        if (VpnAgent.getInstance(context).isServiceRunning()) {
            apiProxy = UrlEngine.getBypassVpnProxy(context, path, 0);
        } else {
            apiProxy = UrlEngine.getVpnProxy(context, path, 0);
        }

        // Arguments map by position: client becomes the value under the "trace" key, remoteAddr
        // the host.ip fallback, country the event_name, and "local_ip" and "operators" the keys
        // for the public-IP and region event params.
        String msg = buildAnalyticsPayload(context, apiProxy.getProxy(), client, remoteAddr, country, "trace", "local_ip", "operators");

        sendBypassPackage(context, apiProxy, msg);
    }

    /**
     * Builds the analytics JSON: top-level user, app and VIP fields plus an events array holding
     * exactly one event object. Any exception, including a null op1 reached when no server is
     * selected or a null op4 or op5, is swallowed and yields an empty string.
     */
    private static String buildAnalyticsPayload(Context context, String proxy, String op, String op1, String op2, String op3, String op4, String op5) {
        try {
            JSONObject jsonObject = new JSONObject();
            // The nonce is a random integer in [0, 9999999] as a string, drawn independently of
            // any request nonce.
            jsonObject.put("nonce", String.valueOf(new Random().nextInt(10000000)));
            jsonObject.put("non_organic", AdjustUtil.isNonOrganic(context));
            jsonObject.put("user_id", VpnUserState.userInfo.userId);
            // remote_addr holds the proxy address passed in, not the op1 argument.
            jsonObject.put("remote_addr", proxy);
            jsonObject.put("activated_at", VpnUserState.userInfo.activatedAt);
            jsonObject.put("app_package_name", context.getPackageName());
            jsonObject.put("user_passwd", VpnSettings.getVpnPassword(context));
            jsonObject.put("is_vip", VpnUserState.userInfo.isVip());
            jsonObject.put("app_ver_code", DeviceInfo.getVersionCode(context));
            jsonObject.put("app_type", VpnHelper.getAppType(context));
            jsonObject.put("user_name", VpnSettings.getVpnAccount(context));
            jsonObject.put("app_ver_name", DeviceInfo.getVersionName(context));
            JSONArray value = new JSONArray();
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("user_id", "" + VpnUserState.userInfo.userId);
            jsonObject2.put("app_name", context.getResources().getString(Strings.app_name));

            String language = Locale.getDefault().toString();
            jsonObject2.put("language", language);
            jsonObject2.put("event_name", op2);

            jsonObject2.put("country", DeviceInfo.getRegion(context));
            jsonObject2.put("event_timestamp", "" + System.currentTimeMillis());
            JSONArray jsonArray1 = new JSONArray();
            JSONObject jsonObject22 = new JSONObject();
            jsonObject22.put("value", DeviceInfo.getVersionCode(context));
            jsonObject22.put("key", "version");
            jsonArray1.put(jsonObject22);
            jsonObject2.put("app_info", jsonArray1);
            // host.ip prefers the currently selected server's host; otherwise op1 is used when
            // non-empty, and with neither the key is omitted.
            if (VpnAgent.getInstance(context).getSelectedServer() != null) {
                jsonObject2.put("host.ip", VpnAgent.getInstance(context).getSelectedServer().host);
            } else if (!op1.isEmpty()) {
                jsonObject2.put("host.ip", op1);
            }
            jsonObject2.put("ip.ip", VpnRouting.getPublicIp(context));

            JSONObject deviceObject = new JSONObject();
            deviceObject.put("platform", "android");
            deviceObject.put("os", "android");
            deviceObject.put("device_id", VpnHelper.getDeviceId(context));
            deviceObject.put("os_ver", android.os.Build.VERSION.RELEASE);
            jsonObject2.put("device", deviceObject);

            // event_datetime uses the device's default time zone, while event_timestamp above is
            // epoch milliseconds; the clock is read separately for each, so they may differ
            // slightly.
            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String mEventDateTime = mSimpleDateFormat.format(System.currentTimeMillis());
            jsonObject2.put("event_datetime", mEventDateTime);
            JSONArray jsonArray = new JSONArray();
            // event_params always begins with the op3/op pair and dev_model; the public-IP and
            // region entries follow only when their key names op4 and op5 are non-empty. With
            // reportEvent's arguments the keys are trace, dev_model, local_ip and operators.
            jsonArray.put(new JSONObject().put("key", op3).put("value", op));
            jsonArray.put(new JSONObject().put("key", "dev_model").put("value", android.os.Build.MODEL));
            if (!op4.isEmpty()) {
                jsonArray.put(new JSONObject().put("key", op4).put("value", VpnRouting.getPublicIp(context)));
            }
            if (!op5.isEmpty()) {
                jsonArray.put(new JSONObject().put("key", op5).put("value", DeviceInfo.getRegion(context)));
            }
            jsonObject2.put("event_params", jsonArray);

            jsonObject2.put("app_type", VpnHelper.getAppType(context));

            value.put(jsonObject2);
            jsonObject.put("events", value);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Binds AbstractApiCallFactory to ReportApi so each anonymous subclass only supplies
     * invokeCall.
     */
    private static abstract class ReportServiceProvider extends AbstractApiCallFactory<ReportApi> {
        @Override
        public Class getApiClass() {
            return ReportApi.class;
        }
    }

}
