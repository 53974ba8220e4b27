/*
 * Fetches a WireGuard configuration or sends a WireGuard heartbeat with an encrypted POST,
 * reporting analytics events around each call. Both public methods follow the same order: get the
 * API cipher key, make a random nonce and request id, encrypt a JSON body of user credentials, and
 * add an MD5 digest header of the plaintext. They then report a start event, post, and report
 * success or failure with the elapsed time. One params map per call is reused for all its events,
 * so later events carry every field added before them.
 */
package app.api3;

import app.util.DeviceInfo;
import app.util.Logger;

import app.vpn.CryptoUtils;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.wireguard.WireGuardConfigs;

import com.mellevel.spkv.SpKV;

import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushTokenStore {
    /**
     * 请求花费的时间，单位为s
     * 超过统计上限则上传 -1
     *
     * @param sTime    开始时间
     */
    private static String getApiCostTime(long sTime) {
        // Integer division truncates to whole seconds. A start 1,500 ms ago gives "1" and 60,999
        // ms gives "60". 61,000 ms gives 61, which is over the cap and is reported as "-1".
        long time = System.currentTimeMillis();
        String cost_time;
        long diff_sec = (time - sTime) / 1000;
        if (diff_sec <= 60) {
            cost_time = String.valueOf(diff_sec);
        } else {
            cost_time = "-1";
        }
        return cost_time;
    }

    private static String buildUrl(String urlRoot, String requestCountry, String requestId, String username) {
        StringBuilder builder = new StringBuilder();
        // The country is formatted first, so it becomes the host and urlRoot becomes the path.
        // Country c1 with urlRoot getconf gives host c1, path getconf, then the v=1, rid and un
        // query parameters. Every argument is a String, so the default locale does not change the
        // output.
        Locale params = Locale.getDefault();
        builder.append("https://%s/%s?v=1&rid=%s&un=%s");
        return String.format(params, builder.toString(), requestCountry, urlRoot, requestId, username);
    }

    public static String getWireguardConf(Context context, String country) {
        // Without the cipher key the body cannot be encrypted, so the method returns null before
        // any network call or analytics event.
        String apiKey = NativeUtils.getApiCipherKey(context);
        if (TextUtils.isEmpty(apiKey)) {
            return null;
        }

        Map<String, String> params = new HashMap<>();
        SecureRandom random = new SecureRandom();
        // The fresh random long is the nonce for both the base headers and the request id. rid is
        // the MD5 of the username followed by this nonce, so it differs on every call.
        String un = String.valueOf(random.nextLong());
        String rid = CryptoUtils.md5Hex(VpnHelper.getUserName(context) + un);

        String _ask = VpnHelper.getUserName(context);
        // The username must have at least 12 characters, or substring throws here, before the try
        // block, and the exception reaches the caller. Only the last 12 characters go into the un
        // query parameter; the full name goes in the body.
        String ask = _ask.substring(_ask.length() - 12);
        JSONObject body = new JSONObject();//用来传递一开始需要的参数包括用户见id;

        ApiClient client = ApiClient.getInstance();
        client.setTimeout(1000 * 10);
        Map<String, String> headers = VpnHelper.buildBaseHeaders(context, un);
        try {
            // In-memory user info is used when loaded; otherwise the stored user id is used.
            body.put("user_id", VpnUserState.userInfo != null ? VpnUserState.userInfo.userId : VpnSettings.getUserId(context));
            body.put("username", _ask);
            body.put("passwd", VpnHelper.getUserPassword(context));
            body.put("conftype", "wgconf");
            body.put("app_type", VpnHelper.getAppType(context));
            String content = body.toString();
            // The Base64 ciphertext is the POST body, while the digest header is computed over the
            // plaintext JSON.
            String encrypted = CryptoUtils.encryptStringToBase64(content, apiKey);

            String digest = CryptoUtils.md5Hex(content);
            // If no digest is produced, the request is dropped without reporting any event.
            if (TextUtils.isEmpty(digest)) return null;
            headers.put("X-Request-Digest", digest);

            /**** - 请求开始，上报开始事件 {start} - ****/
            long st = System.currentTimeMillis();
            String api_name = "wg_get_conf";
            params.put("api_name", api_name);
            params.put("host", country);
            params.put("vpn_status", VpnAgent.getInstance(context).isServiceRunning() ? "1" : "0");
            String api_start = "wg_api_start";
            // reportEvent writes imsi and network_status into params itself, so the success or
            // failure event sent later carries them too.
            reportEvent(context, api_start, params);
            /**** - 请求开始，上报开始事件 {end} - ****/

            String api = buildUrl("getconf", country, rid, ask);

            ApiResponse resp = client.post(api, headers, encrypted);
            String cost_time;
            // This is measured after post returns, so it includes the whole network wait.
            cost_time = getApiCostTime(st);
            params.put("cost_time", cost_time);
            if (resp.isSuccessful()) {
                // The log shows raw milliseconds, while the reported cost_time is in capped whole
                // seconds.
                Logger.info("WireGuardApiDelegate", "%s. success. url: %s cost time: %dms", "getWireguardConf", api, System.currentTimeMillis() - st);
                /**** - 请求成功，上报结果事件 {start} - ****/
                String succ = "wg_api_succ";
                reportEvent(context, succ, params);
                /**** - 请求成功，上报结果事件 {end} - ****/
                String str_ = resp.body;
                // The response body is Base64 ciphertext decrypted with the same key, and its
                // plaintext is the method's result.
                return CryptoUtils.decryptBase64ToString(context, str_, apiKey);
            } else {
                int failCode = resp.code;
                // error_code is added only on failure, so success events never carry it.
                params.put("error_code", String.valueOf(failCode));
                /**** - 请求失败，上报失败事件 {start} - ****/
                String fail = "wg_api_fail";
                reportEvent(context, fail, params);
                /**** - 请求失败，上报失败事件 {end} - ****/

                if (failCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || failCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    Logger.warn("WireGuardApiDelegate", "%s unauthorized. code: %d, url: %s", "getWireguardConf", failCode, api);
                    throw new AuthorizeException("unauthorized");
                } else if (failCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                        || String.valueOf(failCode).startsWith("5")) {
                    // 408, and any code whose decimal form starts with 5 (such as 503), are logged
                    // as connection errors.
                    Logger.warn("WireGuardApiDelegate", "%s connection error. code: %d, message: %s, url: %s ", "getWireguardConf", failCode, resp.message, api);
                    return null;
                } else {
                    Logger.warn("WireGuardApiDelegate", "%s connection error.1. code: %d, message: %s, url: %s ", "getWireguardConf", failCode, resp.message, api);
                    return null;
                }
            }

        } catch (Exception e) {
            // Any exception from building the body, encrypting, posting, reporting or decrypting
            // is logged, and the method returns null.
            Logger.error("WireGuardApiDelegate", Log.getStackTraceString(e));
            return null;
        }
    }


    /**
     * This changes the caller's map before sending it. imsi is set only when a SIM operator string
     * is available. network_status is read again and overwritten on every call.
     */
    private static void reportEvent(Context context, String eventName, Map<String, String> reportData) {
        String simOp = DeviceInfo.getSimOperator(context);
        if (!TextUtils.isEmpty(simOp)) {
            reportData.put("imsi", simOp);
        }

        String networkInfo = DeviceInfo.getNetworkInfo(context);
        reportData.put("network_status", networkInfo);
        StatAgent.onEvent(context, eventName, reportData);
    }

    /**
     * This follows getWireguardConf's flow but returns nothing. Its body has no conftype and adds
     * the stored connect session id and the peer public key for this country.
     */
    public static void sendHeartbeat(Context context, String country) {
        String apiKey = NativeUtils.getApiCipherKey(context);
        if (TextUtils.isEmpty(apiKey)) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        SecureRandom random = new SecureRandom();
        String un = String.valueOf(random.nextLong());
        String rid = CryptoUtils.md5Hex(VpnHelper.getUserName(context) + un);
        String _ask = VpnHelper.getUserName(context);
        String ask = _ask.substring(_ask.length() - 12);
        JSONObject body = new JSONObject();//用来传递一开始需要的参数包括用户见id;
        ApiClient client = ApiClient.getInstance();
        client.setTimeout(1000 * 10);
        Map<String, String> headers = VpnHelper.buildBaseHeaders(context, un);

        try {
            body.put("user_id", VpnUserState.userInfo != null ? VpnUserState.userInfo.userId : VpnSettings.getUserId(context));
            body.put("username", _ask);
            body.put("passwd", VpnHelper.getUserPassword(context));
            body.put("app_type", VpnHelper.getAppType(context));
            // The session id is read from the "mmkv_stat" store under the key "connect_session".
            body.put("sid", SpKV.openWithId("mmkv_stat").decodeString("connect_session"));
            body.put("peer_pubkey", WireGuardConfigs.getPublicKey(context, country));
            String content = body.toString();
            String encrypted = CryptoUtils.encryptStringToBase64(content, apiKey);
            String digest = CryptoUtils.md5Hex(content);
            // A missing digest ends the heartbeat silently, before any event.
            if (TextUtils.isEmpty(digest)) return;
            headers.put("X-Request-Digest", digest);

            /**** - 请求开始，上报开始事件 {start} - ****/
            long st = System.currentTimeMillis();
            String api_name = "wg_heartbeat";
            params.put("api_name", api_name);
            params.put("host", country);
            params.put("vpn_status", VpnAgent.getInstance(context).isServiceRunning() ? "1" : "0");
            String api_start = "wg_api_start";
            reportEvent(context, api_start, params);
            /**** - 请求开始，上报开始事件 {end} - ****/

            String api = buildUrl("heartbeat", country, rid, ask);
            ApiResponse resp = client.post(api, headers, encrypted);
            String cost_time;
            cost_time = getApiCostTime(st);
            params.put("cost_time", cost_time);
            // On success the response body is not read; the call is only logged and reported.
            if (resp.isSuccessful()) {
                Logger.info("WireGuardApiDelegate", "%s. success. url: %s. cost time: %dms", "wgHeartbeat", api, System.currentTimeMillis() - st);
                String succ = "wg_api_succ";
                reportEvent(context, succ, params);
            } else {
                int failCode = resp.code;
                params.put("error_code", String.valueOf(failCode));
                /**** - 请求失败，上报失败事件 {start} - ****/
                String fail = "wg_api_fail";
                reportEvent(context, fail, params);
                /**** - 请求失败，上报失败事件 {end} - ****/


                if (failCode == HttpURLConnection.HTTP_UNAUTHORIZED
                        || failCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    Logger.warn("WireGuardApiDelegate", "%s unauthorized. code: %d, url: %s", "wgHeartbeat", failCode, api);
                    throw new AuthorizeException("unauthorized");
                } else if (failCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                        || String.valueOf(failCode).startsWith("5")) {
                    // The 408 and 5xx classification matches getWireguardConf, but there is no
                    // result here, so both branches only log.
                    Logger.warn("WireGuardApiDelegate", "%s connection error. code: %d, message: %s, url: %s ", "wgHeartbeat", failCode, resp.message, api);

                } else {
                    Logger.warn("WireGuardApiDelegate", "%s connection error.1. code: %d, message: %s, url: %s ", "wgHeartbeat", failCode, resp.message, api);

                }
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no return value or exception from inside
            // the try block.
            Logger.error("WireGuardApiDelegate", Log.getStackTraceString(e));
        }
    }
}
