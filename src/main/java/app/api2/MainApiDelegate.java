/*
 * Wraps each AccountApi call in a static helper that hands BaseApiServiceDelegate an operation
 * key, a request path, a body and an anonymous provider whose invokeCall picks the matching
 * AccountApi method. Activation builds its body here from device and app details plus a random
 * nonce, and tier decides between the compatible and the standard activate endpoint. The retry
 * variant sends the same request through a caller-supplied ApiProxy. Helpers that catch exceptions
 * log them and return null, while getServers lets them propagate.
 */
package app.api2;

import app.api.AbstractApiCallFactory;
import app.api.BaseApiServiceDelegate;
import app.util.DeviceInfo;
import app.util.Logger;
import app.util2.AppTypeUtil;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.ssl.SslUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public abstract class MainApiDelegate {
    /**
     * Returns the config text for fileName, or null on failure. When SslUtil reports the
     * get_ov_config API enabled, only that route is tried and any exception from it yields null;
     * otherwise the file is requested through Retrofit.
     */
    public static String getOnlineConfig(Context context, String fileName) {
        if (SslUtil.isApiEnabled("get_ov_config")) {
            try {
                return SslUtil.requestApi("get_ov_config", "", fileName, "{}");
            } catch (Exception e) {
                return null;
            }
        }

        // For example, fileName "a.json" gives "/mms/config/v2/files/a.json"; the full path
        // reaches getConfig through @Url, while postRequest receives only the shared prefix.
        final String path = "/mms/config/v2/files/" + fileName;

        try {
            return BaseApiServiceDelegate.postRequest(context, "get_ov_config", "/mms/config/v2/files/", "{}", new ApiServiceProvider() {
                @Override
                public Call invokeCall(AccountApi apiService, Map<String, String> headers, String body) {
                    return apiService.getConfig(path, headers, body);
                }
            });
        } catch (Exception e) {
            Logger.error("MainApiServiceDelegate", "getConfigOnline, Exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Unlike the other helpers here, exceptions from postRequest are not caught and reach the
     * caller.
     */
    public static String getServers(Context context, String params) {
        return BaseApiServiceDelegate.postRequest(context, "get_servers", "/mms/serverlist/v2/servers_list", params, new ApiServiceProvider() {
            @Override
            public Call invokeCall(AccountApi apiService, Map<String, String> headers, String body) {
                return apiService.getServers(headers, body);
            }
        });
    }

    /**
     * Returns null both when the request throws and when postRequest itself yields null;
     * queryTraffic follows the same pattern.
     */
    public static String queryStatus(Context context, String params) {
        try {
            return BaseApiServiceDelegate.postRequest(context, "query_remain", "/mms/account/v2/status", params, new ApiServiceProvider() {
                @Override
                public Call invokeCall(AccountApi apiService, Map<String, String> headers, String body) {
                    return apiService.queryStatus(headers, body);
                }
            });
        } catch (Exception e) {
            Logger.error("MainApiServiceDelegate", "queryStatus, Exception: " + e.getMessage());
        }

        return null;
    }

    public static String queryTraffic(Context context, String params) {
        try {
            return BaseApiServiceDelegate.postRequest(context, "query_traffic", "/mms/account/v2/traffic", params, new ApiServiceProvider() {
                @Override
                public Call invokeCall(AccountApi apiService, Map<String, String> headers, String body) {
                    return apiService.queryTraffic(headers, body);
                }
            });
        } catch (Exception e) {
            Logger.error("MainApiServiceDelegate", "queryTraffic, Exception: " + e.getMessage());
        }

        return null;
    }

    /**
     * Sends the device profile plus a random nonce in [0, 9999999]. The same nonce goes in the
     * body and to postRequestWithParam, so the two must stay the same value.
     */
    public static String activateUser(Context context) throws JSONException {
        JSONObject json = buildBaseParams(context);

        String nonce = String.valueOf(new Random().nextInt(10000000));
        json.put("nonce", nonce);

        // Monster-tier apps post to the compatible activate endpoint and all others use the
        // standard one; both branches send the identical body and nonce.
        if (AppTypeUtil.isMonsterTier(context)) {
            return BaseApiServiceDelegate.postRequestWithParam(context, "activate_user", "/mms/compatible/account/v2/activate", json.toString(), nonce, new ApiServiceProvider() {
                @Override
                public Call invokeCall(AccountApi apiService, Map<String, String> headers, String body) {
                    return apiService.activateCompatible(headers, body);
                }
            });
        }

        return BaseApiServiceDelegate.postRequestWithParam(context, "activate_user", "/mms/account/v2/activate", json.toString(), nonce, new ApiServiceProvider() {
            @Override
            public Call invokeCall(AccountApi apiService, Map<String, String> headers, String body) {
                return apiService.activateUser(headers, body);
            }
        });
    }

    /**
     * Uses the same body and endpoint choice as activateUser, but draws a fresh nonce and routes
     * the request through apiProxy via postRequestWithProxy; JSON errors while building the body
     * propagate.
     */
    public static String retryActivateUser(Context context, ApiProxy apiProxy) throws JSONException {
        JSONObject json = buildBaseParams(context);

        String nonce = String.valueOf(new Random().nextInt(10000000));
        json.put("nonce", nonce);

        Logger.info("MainApiServiceDelegate", "retry activateUser apiProxy: " + apiProxy);
        if (AppTypeUtil.isMonsterTier(context)) {
            return BaseApiServiceDelegate.postRequestWithProxy(context, "activate_user", apiProxy, "/mms/compatible/account/v2/activate", json.toString(), nonce, new ApiServiceProvider() {
                @Override
                public Call invokeCall(AccountApi apiService, Map<String, String> headers, String body) {
                    return apiService.activateCompatible(headers, body);
                }
            });
        }

        return BaseApiServiceDelegate.postRequestWithProxy(context, "activate_user", apiProxy, "/mms/account/v2/activate", json.toString(), nonce, new ApiServiceProvider() {
            @Override
            public Call invokeCall(AccountApi apiService, Map<String, String> headers, String body) {
                return apiService.activateUser(headers, body);
            }
        });
    }

    /**
     * Collects device, OS, locale and app-version fields into a new JSONObject for activation
     * requests; the imsi key is added only when getSimOperator returns a non-empty value, so the
     * body may lack it.
     */
    private static JSONObject buildBaseParams(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        String imsi = DeviceInfo.getSimOperator(context);
        if (!TextUtils.isEmpty(imsi)) {
            json.put("imsi", imsi);
        }
        json.put("app_type", VpnHelper.getMetaInt(context, "app_type"));
        json.put("app_uuid", VpnSettings.getOrCreateUuid(context));
        json.put("os_name", "Android");
        json.put("os_ver", android.os.Build.VERSION.RELEASE);
        json.put("os_lang", Locale.getDefault().toString());
        json.put("dev_manufacturer", android.os.Build.MANUFACTURER);
        json.put("dev_model", android.os.Build.MODEL);
        json.put("app_dist_channel", DeviceInfo.getChannel(context));
        json.put("app_package_name", context.getPackageName());
        json.put("app_ver_code", DeviceInfo.getVersionCode(context));
        json.put("app_ver_name", DeviceInfo.getVersionName(context));
        json.put("country", DeviceInfo.getRegion(context));
        return json;
    }

    /**
     * Binds AbstractApiCallFactory to AccountApi so each anonymous subclass above only supplies
     * invokeCall.
     */
    private static abstract class ApiServiceProvider extends AbstractApiCallFactory<AccountApi> {
        @Override
        public Class getApiClass() {
            return AccountApi.class;
        }
    }
}
