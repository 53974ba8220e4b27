/*
 * Sends account requests (sign up, login, logout, session, unbind, verification codes, password
 * reset, account check, binding query, disposal, status) through a proxy picked for each API path.
 * Each reply becomes either a returned JSON string or an OauthException. signRequest maps an
 * action code to a name and path, builds an OkHttp client that may pin DNS to a proxy address, and
 * encrypts the body with a native cipher key. It then runs the Retrofit call on the calling thread
 * and reports the outcome through logApiEvent and a proxy summary in finally. Successful replies
 * update AccountStore; error replies may fill its static device fields.
 */
package co.mellevel.lib.account.oauth.net.request;

import app.util.Logger;
import app.util.SimpleLogger;
import app.util.DeviceInfo;

import app.settings.ConfigStore;

import app.vpn.VpnHelper;
import app.vpn.HostCheck;
import app.vpn.UrlEngine;
import app.vpn.EventListeners;
import app.vpn.CryptoUtils;

import account.AccountStore;

import app.api.BaseApiServiceDelegate;

import app.stat.ProxyStatRecorder;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.account.oauth.core.Device;
import co.mellevel.lib.account.oauth.core.OauthException;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.model.ProxySummary;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.serverguard.ServerGuardManager;
import co.mellevel.lib.stat.StatAgent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;

import app.http.HttpClientFactory;
import app.api3.JsonConverterFactory;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class AuthRequests {

    /**
     * Integer division truncates, so 2500 ms gives "2" and 60999 ms gives "60". Anything from
     * 61000 ms up collapses to "-1" rather than a large number.
     */
    private static String secondsSince(long startTime) {
        long secs = (System.currentTimeMillis() - startTime) / 1000;
        if (secs <= 60) {
            return String.valueOf(secs);
        } else {
            return "-1";
        }
    }

    /**
     * 发送验证码或重置密码成功后的回调，目前不做处理
     */
    private static void onVerificationSent(Context context, JSONObject json) {
    }

    /**
     * 注册，登录的关键信息保存。
     *
     * @param action 动作值
     * @param social 接口返回的数据
     */
    private static void handleSignResponse(Context context, int action, JSONObject social) {
        // 最大绑定设备数量
        int maxBindCount = social.optInt("max_bind_count");
        // optInt yields 0 when the key is missing or not numeric, so a reply without the field
        // leaves the stored count unchanged.
        if (maxBindCount != 0) {
            AccountStore.getInstance(context).saveMaxBindCount(maxBindCount);
        }

        // A top-level oauth_token key wins even if its value is empty; only when that key is
        // absent is the nested social object tried. If neither exists, the result is an empty
        // string.
        String oauthToken = social.has("oauth_token") ? social.optString("oauth_token") :
                (social.has("social") ? social.optJSONObject("social") : null) != null ? social.optJSONObject("social").optString("oauth_token") : "";
        // An empty token never overwrites the token already stored.
        if (!TextUtils.isEmpty(oauthToken)) {
            Logger.debug("api-oauth", "Sign action=" + action + ">>oauthToken saved");
            AccountStore.getInstance(context).saveOauthToken(oauthToken);
        }
    }

    /**
     * 注册，登录，注销等账号接口请求
     */
    private static String signRequest(Context context, final int action, String body) throws OauthException {
        // When block test type 6 is active, no network call or event happens and callers get an
        // empty string. This differs from the null returned for a missing key or digest.
        if (BlockTestManager.isTypeBlocked(6)) {
            Logger.debug("TAG-BlockTestManager", "Proxy function blocked! OAuth API SKIP...");
            return "";
        }

        // Codes 100 to 111 pass; 103 has no branch of its own, so both selection chains below send
        // it to the status endpoint.
        if (action < 100 || action > 111) {
            throw new IllegalArgumentException("Wrong Action");
        }

        // Without the native cipher key the body cannot be encoded, so this returns null before
        // any statistics event is logged.
        String cipherKey = NativeUtils.getApiCipherKey(context);
        if (TextUtils.isEmpty(cipherKey)) {
            return null;
        }

        // Keeps the plaintext for the start log, because body is replaced by its encoded form
        // further down.
        String rawBody = body.toString();
        String apiName;
        String path;
        // apiName labels the statistics events and path picks the proxy. 106 maps to a binding
        // path outside the oauth prefix, and any other code in range falls through to the status
        // path.
        if (100 == action) {
            apiName = "sign_up";
            path = "/mms/account/v2/oauth/signup";
        } else if (101 == action) {
            apiName = "sign_in";
            path = "/mms/account/v2/oauth/login";
        } else if (102 == action) {
            apiName = "sign_out";
            path = "/mms/account/v2/oauth/logout";
        } else if (104 == action) {
            apiName = "oauth_session";
            path = "/mms/account/v2/oauth/session";
        } else if (105 == action) {
            apiName = "unbind";
            path = "/mms/account/v2/oauth/unbind";
        } else if (107 == action) {
            apiName = "send_verify_code";
            path = "/mms/account/v2/oauth/verification/request";
        } else if (108 == action) {
            apiName = "validate_verify_code";
            path = "/mms/account/v2/oauth/verification/validate";
        } else if (109 == action) {
            apiName = "reset_password";
            path = "/mms/account/v2/oauth/reset_password";
        } else if (110 == action) {
            apiName = "check_account";
            path = "/mms/account/v2/oauth/account_check";
        } else if (106 == action) {
            apiName = "query_binding";
            path = "/mms/account/v2/binding";
        } else if (111 == action) {
            apiName = "disposal";
            path = "/mms/account/v2/oauth/disposal";
        } else {
            apiName = "query_oauth_status";
            path = "/mms/account/v2/oauth/status";
        }

        // One map is mutated across the whole call, so the start, succeed and fail events all
        // carry keys added earlier, such as proxy, cert and ini.
        final Map<String, String> fullParams = new HashMap<>(8);
        // The proxy for this path supplies the base URL, an optional host name (hhst), the cert
        // type, source name, ping and an optional ini URL.
        ApiProxy apiProxy = UrlEngine.getApiProxy(context, path);
        String apiUrl = apiProxy.getProxy();
        final String hhst = apiProxy.getHhst();
        final String sourceName = apiProxy.getSourceName();
        String cert = apiProxy.getCert();

        Logger.info("SignApiServiceDelegate", "Post to [%s], [%s], [certType:%s, source:%s]", apiProxy.getProxy(), apiProxy.getApi(), cert, sourceName);

        final String hostAddress = Uri.parse(apiUrl).getHost();
        if (!TextUtils.isEmpty(hostAddress)) {
            fullParams.put("proxy", hostAddress);
        }
        fullParams.put("cert", cert);
        fullParams.put("proxy_ping", String.valueOf(apiProxy.getPing()));
        fullParams.put("proxy_source", sourceName);
        // A one-slot array lets the listener lambda pass out the Call, so the socket address can
        // be popped after either success or an IOException.
        Call[] callHolder = new Call[1];

        String proxyUrl1 = DeviceInfo.getProxyUrl(context);
        // With user certificates trusted and a device proxy set, the client is built with cert
        // "ignore". fullParams already holds the proxy's own cert type.
        if (ConfigStore.INSTANCE.isTrustUserCert(context) && !TextUtils.isEmpty(proxyUrl1)) {
            cert = "ignore";
        }

        // Each call is captured into callHolder before the shared listener factory is used, which
        // keys the recorded host address by that call.
        OkHttpClient client = HttpClientFactory.createClient(context, cert).newBuilder().eventListenerFactory(call -> {
            callHolder[0] = call;
            return EventListeners.FACTORY.create(call);
        }).build();

        // DNS is overridden only when an ini URL exists and either the proxy host is a literal IP
        // or hhst is set. Example: a proxy with an IP host plus an ini URL sends requests to the
        // ini URL but connects to that IP.
        if (!TextUtils.isEmpty(apiProxy.getIni()) && ((!TextUtils.isEmpty(hostAddress) && HostCheck.isIpAddress(hostAddress)) || !TextUtils.isEmpty(hhst))) {
            Logger.info("SignApiServiceDelegate", "hostAddress：" + hostAddress);
            Logger.info("SignApiServiceDelegate", "hhst：" + hhst);
            String ini = apiProxy.getIni();
            // A literal IP host is preferred; otherwise hhst is resolved through system DNS.
            final String dnsAddress = HostCheck.isIpAddress(hostAddress) ? hostAddress : hhst;

            apiUrl = ini;
            Logger.info("SignApiServiceDelegate", "set baseUrl by ini：" + apiUrl);
            final String finalUrl = apiUrl;
            client = client.newBuilder().dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    Logger.info("SignApiServiceDelegate", "lookup: " + hostname);
                    // The match is a substring test against the ini URL, so any hostname found in
                    // it resolves to dnsAddress, while other hostnames use normal lookup.
                    if (finalUrl.contains(hostname)) {
                        Logger.info("SignApiServiceDelegate", "lookup dns Address：" + dnsAddress);
                        return Dns.SYSTEM.lookup(dnsAddress);
                    } else
                        return Dns.SYSTEM.lookup(hostname);
                }
            }).build();
            // Records the ini URL, which now replaces the proxy URL as the base.
            fullParams.put("ini", apiUrl);
        }

        // The base URL is either the proxy URL or ini. Retrofit rejects a base URL whose path does
        // not end in a slash, throwing IllegalArgumentException before any event is logged.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .addConverterFactory(new JsonConverterFactory())
                .baseUrl(apiUrl)
                .build();

        fullParams.put("api_name", apiName);
        fullParams.put("vpn_status", VpnAgent.getInstance(context).isServiceRunning() ? "1" : "0");
        if (!TextUtils.isEmpty(hhst)) {
            fullParams.put("hhst", hhst);
        }
        // Three-state value: 2 while connecting, 1 while the service runs, 0 otherwise. It
        // replaces the two-state value put above, so events carry 0, 1 or 2.
        int vpnStatus = ACVpnService.isConnecting() ? 2 : (VpnAgent.getInstance(context).isServiceRunning() ? 1 : 0);
        fullParams.put("vpn_status", String.valueOf(vpnStatus));
        logApiEvent(context, "api_start", fullParams);

        // Nonce is a random number from 0 to 9999999, handed to the shared header builder.
        String nonce = String.valueOf(new SecureRandom().nextInt(10000000));
        Map<String, String> headers = VpnHelper.buildApiHeadersWithNonce(context, nonce);
        // Sending hhst as Host lets the server see that host name even when the connection goes to
        // an IP or the ini URL.
        if (!TextUtils.isEmpty(hhst)) {
            headers.put("Host", hhst);
        }

        // The digest covers the plaintext body, before encoding. If it is empty, null is returned
        // after api_start was logged, with no fail event.
        String md5 = CryptoUtils.md5Hex(body);
        if (TextUtils.isEmpty(md5)) {
            return null;
        }

        headers.put("X-Request-Digest", md5);
        // The currently stored token goes out with every action, including sign-up and login.
        headers.put("X-OAuth-Token", AccountStore.getInstance(context).getOauthToken());
        // From here body is the encoded form built from the headers and cipher key; rawBody still
        // holds the plaintext.
        body = BaseApiServiceDelegate.encodeRequestBody(headers, body, cipherKey);

        OAuthService service = retrofit.create(OAuthService.class);
        retrofit2.Call<String> requestCall;
        // This chain must match the name/path chain above action by action; 106 uses the bind
        // method of the service.
        if (100 == action) {
            requestCall = service.signUp(headers, body);
        } else if (101 == action) {
            requestCall = service.login(headers, body);
        } else if (102 == action) {
            requestCall = service.logout(headers, body);
        } else if (104 == action) {
            requestCall = service.session(headers, body);
        } else if (105 == action) {
            requestCall = service.unbind(headers, body);
        } else if (107 == action) {
            requestCall = service.requestVerification(headers, body);
        } else if (108 == action) {
            requestCall = service.validateVerification(headers, body);
        } else if (109 == action) {
            requestCall = service.resetPassword(headers, body);
        } else if (110 == action) {
            requestCall = service.checkAccount(headers, body);
        } else if (106 == action) {
            requestCall = service.bind(headers, body);
        } else if (111 == action) {
            requestCall = service.dispose(headers, body);
        } else {
            requestCall = service.checkStatus(headers, body);
        }

        // These values feed finally: code stays -1 when no response arrives, and requestUrl stays
        // null if URL resolution throws.
        long startTime = System.currentTimeMillis();
        int code = -1;
        Throwable throwable = null;
        String data = "";
        String requestUrl = null;
        try {
            // Resolves the full request URL for logs, the server guard report and the proxy
            // summary.
            requestUrl = BaseApiServiceDelegate.getRequestUrl(requestCall, apiUrl);
            Logger.info("SignApiServiceDelegate", "%s. start request[ url: %s . body: %s ] ", apiName, requestUrl, rawBody);
            // Synchronous execution blocks the calling thread until the response or an
            // IOException.
            Response<String> response = requestCall.execute();
            // Popping after execution fetches the socket address the listener recorded for this
            // call.
            String socketIp = EventListeners.popHostAddress(callHolder[0]);
            fullParams.put("socket_ip", socketIp);
            code = response.code();
            fullParams.put("cost_time", secondsSince(startTime));
            // isGzip only changes the success log text here.
            boolean isGzip = "gzip".equals(response.headers().get("X-Content-Encoding"));
            if (response.isSuccessful()) {
                String httpResult = isGzip ? "with GZIP" : "";
                Logger.info("SignApiServiceDelegate", "%s. success %s. url: %s", apiName, httpResult, requestUrl);
                vpnStatus = ACVpnService.isConnecting() ? 2 : (VpnAgent.getInstance(context).isServiceRunning() ? 1 : 0);
                fullParams.put("vpn_status", String.valueOf(vpnStatus));
                logApiEvent(context, "api_succeed", fullParams);

                // The reply is decoded with the same cipher key. If it is not valid JSON, the
                // JSONException catch turns it into OauthException code 1.
                data = parseBody(context, response, cipherKey);
                JSONObject json = new JSONObject(data);
                // Actions 107 and 109 go to the empty callback. All others store the max bind
                // count and token through handleSignResponse.
                if (action == 109 || action == 107) {
                    onVerificationSent(context, json);
                } else {
                    handleSignResponse(context, action, json);
                }

                // Looks up the token again with the same rule: top-level oauth_token first, then
                // the social object, else an empty string.
                json = json.has("oauth_token") ? json :
                        (json.has("social") ? json.optJSONObject("social") : null);
                String oauthToken = json != null ? json.optString("oauth_token") : "";
                if (!TextUtils.isEmpty(oauthToken)) {
                    Logger.debug("api-oauth", "Sign action=" + action + ">>oauthToken saved");
                    AccountStore.getInstance(context).saveOauthToken(oauthToken);
                }

                return data;
            } else {
                // For an HTTP error, error_code is recorded and api_fail plus the server guard
                // report go out before the body is decoded.
                fullParams.put("error_code", String.valueOf(code));
                reportApiFailureCode(context, requestUrl, code, fullParams);
                data = parseBody(context, response, cipherKey);
                // 接口返回特殊数据
                int errorCode;
                String errorMsg;
                // An error with an empty body returns null instead of throwing, so callers cannot
                // tell it apart from a missing cipher key by the result alone.
                if (TextUtils.isEmpty(data)) {
                    errorCode = code;
                    errorMsg = response.message();
                    Logger.warn("SignApiServiceDelegate", "%s connection error. code: %d, message: %s, url: %s ", path, errorCode, errorMsg, requestUrl);
                    SimpleLogger.error("SignApiServiceDelegate", "connection error " + code + "/" + response.message());
                    return null;
                } else {
                    Logger.warn("SignApiServiceDelegate", "%s , connection error. code: %d, error: %s, url: %s", path, code, data, requestUrl);
                    // A non-empty error body must be JSON. errorCode comes from "code" and is 0
                    // when that field is absent.
                    JSONObject json = new JSONObject(data);
                    errorCode = json.optInt("code");
                    errorMsg = json.optString("message");
                    Logger.debug("api-oauth", "Sign action=" + action + "//errorJson=" + json);
                    // 特殊异常
                    try {
                        // errors is read with optString and parsed again, so it may be a JSON
                        // string or a nested object, since optString returns the object's JSON
                        // text.
                        if (json.has("errors")) {
                            String errors = json.optString("errors");
                            if (!TextUtils.isEmpty(errors)) {
                                JSONObject errorJson = new JSONObject(errors);
                                // These static fields are overwritten for every error reply that
                                // has a parseable errors value, not only for 10204.
                                AccountStore.productId = errorJson.optString("product_id");
                                AccountStore.platform = errorJson.optInt("platform");
                                AccountStore.level = errorJson.optInt("level");
                                AccountStore.maxBind = errorJson.optInt("max_bind");
                                // Only code 10204 rebuilds the device list. A missing or empty
                                // devices array sets the list to null.
                                if (errorCode == 10204) {
                                    JSONArray devices = errorJson.optJSONArray("devices");
                                    if (devices != null && devices.length() > 0) {
                                        List<Device> deviceList = new ArrayList<>();
                                        for (int i = 0; i < devices.length(); i++) {
                                            JSONObject jsonObject = devices.getJSONObject(i);
                                            Device device = new Device();
                                            device.userId = jsonObject.optInt("user_id");
                                            device.appType = jsonObject.optInt("app_type");
                                            device.deviceName = jsonObject.optString("device_name");
                                            String deviceModel = jsonObject.optString("device_model");
                                            if (TextUtils.isEmpty(deviceModel)) {
                                                // Fallback by ranges when device_model is empty:
                                                // appType 5 gives iOS, 150 gives Android, 450 gives
                                                // Windows, and 600 or more gives Unknown. Negative
                                                // values also give iOS.
                                                if (device.appType < 10) {
                                                    deviceModel = "iOS";
                                                } else if (device.appType < 100) {
                                                    deviceModel = "Mac";
                                                } else if (device.appType < 200) {
                                                    deviceModel = "Android";
                                                } else if (device.appType < 400) {
                                                    deviceModel = "Chrome";
                                                } else if (device.appType < 500) {
                                                    deviceModel = "Windows";
                                                } else if (device.appType < 600) {
                                                    deviceModel = "Web";
                                                } else {
                                                    deviceModel = "Unknown";
                                                }
                                            }
                                            device.deviceModel = deviceModel;
                                            deviceList.add(device);
                                        }
                                        AccountStore.deviceList = deviceList;
                                    } else {
                                        AccountStore.deviceList = null;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Parsing failures in the errors block are only logged, so the
                        // OauthException below still carries the server's code and message.
                        Logger.error("SignApiServiceDelegate", "executeRequest: " + e.getMessage());
                    }
                }
                // Every HTTP error with a non-empty JSON body ends here, using the server-side
                // code and message rather than the HTTP status.
                throw new OauthException(errorCode, errorMsg);
            }
        } catch (IOException ioException) {
            // On a network failure the socket address and elapsed time are still recorded.
            // api_fail is reported with code -1 before OauthException code 0 is thrown.
            fullParams.put("socket_ip", EventListeners.popHostAddress(callHolder[0]));
            fullParams.put("cost_time", secondsSince(startTime));
            throwable = ioException;
            reportApiFailure(context, requestUrl, -1, ioException.getMessage(), fullParams);
            throw new OauthException(0, "Network exception");
        } catch (JSONException jsonException) {
            throwable = jsonException;
            // The message adds at most the first 20 characters of the reply; data is empty if the
            // failure came before a body was read.
            throw new OauthException(1, "Data invalid\n" + data.substring(0, Math.min(20, data.length())));
        } finally {
            // Session calls (104) are left out of proxy statistics. Every other action records
            // start time, URL, proxy, HTTP code and the exception message, or the text "null".
            if (action != 104) {
                ProxySummary.ProxyData proxyData = ProxySummary.ProxyData.newInstance(startTime, requestUrl, apiProxy, code, throwable != null ? throwable.getMessage() : "null");
                ProxyStatRecorder.getInstance(context).addSummaryData(proxyData);
            }
        }
    }

    private static String parseBody(Context context, Response<String> response, String key) {
        return BaseApiServiceDelegate.parseResponseBody(context, response, key);
    }

    private static void reportApiFailure(Context context, String requestUrl, int code, String errMsg, Map<String, String> params) {
        // Writes into the caller's map in place. An empty message, as passed by
        // reportApiFailureCode, adds no error_msg.
        params.put("error_code", String.valueOf(code));
        if (!TextUtils.isEmpty(errMsg)) {
            params.put("error_msg", errMsg);
        }
        int vpnStatus = ACVpnService.isConnecting() ? 2 : (VpnAgent.getInstance(context).isServiceRunning() ? 1 : 0);
        params.put("vpn_status", String.valueOf(vpnStatus));
        logApiEvent(context, "api_fail", params);
        // The server guard receives the URL and code; the URL is null when the failure happened
        // before getRequestUrl returned.
        ServerGuardManager.getInstance().reportRequestResult(requestUrl, code);
    }

    private static void reportApiFailureCode(Context context, String requestUrl, int code, Map<String, String> params) {
        reportApiFailure(context, requestUrl, code, "", params);
    }

    /**
     * Returns the decoded JSON reply. It returns an empty string when blocked and null on a
     * missing key, an empty digest or an empty error body; other failures throw OauthException.
     */
    public static String queryBinding(Context context, String body) throws OauthException {
        return signRequest(context, 106, body);
    }

    /**
     * Adds the SIM operator only when one is available, plus the network status, to the caller's
     * map before passing it to StatAgent.
     */
    public static void logApiEvent(Context context, String eventName, Map<String, String> params) {
        String optString = DeviceInfo.getSimOperator(context);
        if (!TextUtils.isEmpty(optString)) {
            params.put("imsi", optString);
        }
        params.put("network_status", DeviceInfo.getNetworkInfo(context));
        StatAgent.onEvent(context, eventName, params);
    }
}
