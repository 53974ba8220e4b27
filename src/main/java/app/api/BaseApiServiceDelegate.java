/*
 * Sends encrypted API requests through a rotating set of proxies and returns the decrypted
 * response text. The public post and request wrappers all lead into executeRequest. It picks a
 * route: a local speed-monitor proxy first when one is available, otherwise a proxy from
 * UrlEngine. It then builds an OkHttp client and Retrofit adapter for that route and lets the
 * supplied ApiCallFactory create the call. Request bodies pass through encodeRequestBody and
 * responses through parseResponseBody, both keyed by the native cipher key. Each attempt is logged
 * as stat events, failures are reported to ServerGuardManager, and UrlEngine's proxy or bypass
 * index is advanced before a retry.
 */
package app.api;

import app.config.RemoteConfigManager;

import app.util.DeviceInfo;
import app.util.Logger;

import app.settings.ConfigStore;

import app.vpn.EventListeners;
import app.vpn.CryptoUtils;
import app.vpn.GzipUtils;
import app.vpn.HostCheck;
import app.vpn.UrlEngine;
import app.vpn.VpnHelper;

import app.http.HttpClientFactory;
import app.api3.JsonConverterFactory;

import app.stat.ProxyStatRecorder;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.model.ProxySummary;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.Http422Exception;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.serverguard.ServerGuardManager;
import co.mellevel.lib.ssl.SslUtil;
import co.mellevel.lib.stat.StatAgent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import app.vpn2.PluginResolver;

public abstract class BaseApiServiceDelegate {

    /**
     * Supplies the Retrofit interface to instantiate, then builds the concrete call from that
     * service instance, the prepared headers and the encrypted body.
     */
    public interface ApiCallFactory {
        Class getApiClass();

        Call createCall(Object apiService, Map<String, String> headerParams, String body);
    }

    /**
     * Elapsed whole seconds since a millisecond start time, truncated by integer division;
     * anything over 60 becomes "-1". For example 60999 ms gives "60" and 61000 ms gives "-1".
     */
    public static String secondsSince(long startTime) {
        long seconds = (System.currentTimeMillis() - startTime) / 1000L;
        return seconds > 60L ? "-1" : String.valueOf(seconds);
    }

    /**
     * Encode the request body: for bodies larger than 512 bytes, use GZIP compression.
     * Automatically adds the X-Content-Encoding: gzip header for compressed requests.
     */
    public static String encodeRequestBody(Map<String, String> headers, String rawRequestBody, String apiKey) {
        // A null body is sent as an encrypted empty string.
        if (rawRequestBody == null) rawRequestBody = "";
        try {
            int bodyLength = rawRequestBody.getBytes("UTF-8").length;
            // Length is measured in UTF-8 bytes, not chars, so 300 three-byte characters (900
            // bytes) are compressed. If compression yields null or empty output, or an exception
            // is thrown, the uncompressed string path below is used instead.
            if (bodyLength > 512) {
                byte[] compressed = GzipUtils.gzipCompress(rawRequestBody);
                if (compressed != null && compressed.length > 0) {
                    headers.put("X-Content-Encoding", "gzip");
                    Logger.debug("BaseApiServiceDelegate", "Add GZIP header");
                    return CryptoUtils.encryptBytesToBase64(compressed, apiKey);
                }
            }
        } catch (Exception ignored) {
        }
        return CryptoUtils.encryptStringToBase64(rawRequestBody, apiKey);
    }

    /**
     * The URL is read from the built request for logs and failure reports; if the call cannot
     * produce its request, the caller's fallback is used.
     */
    public static String getRequestUrl(Call call, String fallback) {
        try {
            return call.request().url().toString();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Read the response body. When the X-Response-Digest header is present the body is decrypted,
     * and decompressed as well if X-Content-Encoding is gzip.
     */
    public static String parseResponseBody(Context context, Response<String> response, String apiKey) {
        // Returns null for a null response, for an unsuccessful response with no error body, and
        // when reading the error body fails.
        if (response == null) return null;

        Headers headers = response.headers();
        String digest = headers.get("X-Response-Digest");
        // The digest header only signals that the body is encrypted; its value is not checked
        // here. Gzip bodies are decrypted to bytes first and then decompressed, the reverse of
        // encodeRequestBody.
        if (!TextUtils.isEmpty(digest)) {
            String encoding = headers.get("X-Content-Encoding");
            if (response.isSuccessful()) {
                if ("gzip".equals(encoding)) {
                    return GzipUtils.gzipDecompress(CryptoUtils.decryptBase64ToBytes(context, response.body(), apiKey));
                }
                return CryptoUtils.decryptBase64ToString(context, response.body(), apiKey);
            } else if (response.errorBody() != null) {
                try {
                    if ("gzip".equals(encoding)) {
                        return GzipUtils.gzipDecompress(CryptoUtils.decryptBase64ToBytes(context, response.errorBody().string(), apiKey));
                    }
                    return CryptoUtils.decryptBase64ToString(context, response.errorBody().string(), apiKey);
                } catch (IOException e) {
                    return null;
                }
            }
        } else {
            // Without the digest header the body is taken as plain text, for success and error
            // responses alike.
            if (response.isSuccessful()) {
                return response.body();
            } else if (response.errorBody() != null) {
                try {
                    return response.errorBody().string();
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Mutates params with error_code, error_msg (only when non-empty) and vpn_status, then emits
     * an api_fail event. vpn_status is 2 while the VPN service is connecting, 1 while it runs, and
     * 0 otherwise. The code also goes to ServerGuardManager keyed by url; transport failures
     * arrive with code -1.
     */
    private static void reportApiFailure(Context context, String url, int code, String message, Map<String, String> params) {
        params.put("error_code", String.valueOf(code));
        if (!TextUtils.isEmpty(message)) {
            params.put("error_msg", message);
        }
        String vpnStatus = ACVpnService.isConnecting() ? "2" : (VpnAgent.getInstance(context).isServiceRunning() ? "1" : "0");
        params.put("vpn_status", vpnStatus);
        logApiEvent(context, "api_fail", params);

        ServerGuardManager.getInstance().reportRequestResult(url, code);
    }

    /**
     * Same report with an empty message, so no error_msg entry is added.
     */
    private static void reportApiFailureCode(Context context, String url, int code, Map<String, String> params) {
        reportApiFailure(context, url, code, "", params);
    }

    /**
     * Runs one logical request over at most two proxy rounds and returns the response text, or
     * null when attempts run out. apiKey only selects proxies and appears in logs; the body is
     * encrypted with the native cipher key fetched below. It can also return an empty string when
     * a block test disables proxy traffic, and it throws Http422Exception or AuthorizeException
     * unchecked on 422 and 461 responses.
     */
    private static String executeRequest(Context context, String baseUrl, ApiProxy forcedProxy, String apiKey, String rawRequestBody, String paramSignature, ApiCallFactory factory, boolean isMainRequest) {
        // APIs routed through SslUtil skip the proxy loop, encryption and stats entirely.
        if (SslUtil.isApiEnabled(baseUrl)) {
            return SslUtil.requestApi(baseUrl, paramSignature, "", rawRequestBody);
        }

        // Block-test type 6 short-circuits every API except send_conn_log, returning an empty
        // string rather than null.
        if (!baseUrl.equals("send_conn_log") && BlockTestManager.isTypeBlocked(6)) {
            Logger.debug("TAG-BlockTestManager", "Proxy function blocked! " + baseUrl + " SKIP...");
            return "";
        }

        context = context.getApplicationContext();

        // Without a native cipher key no body can be encrypted, so the request is abandoned before
        // any event is logged.
        String apiKey2 = NativeUtils.getApiCipherKey(context);
        if (TextUtils.isEmpty(apiKey2)) {
            return null;
        }

        // times counts proxy rounds and bounds the loop. localProxyTimes counts quick retries
        // through the local speed-monitor proxy and is zeroed once a UrlEngine proxy is used,
        // which disables those retries. hasLoadIniHhst makes the ini override apply at most once
        // per call.
        int times = 0;
        VpnAgent vpnAgent = VpnAgent.getInstance(context);
        boolean loadNextProxy = false;
        boolean hasLoadIniHhst = false;
        int localProxyTimes = 1;
        do {

            // Per-attempt state is reset on each pass, so the events and the finally block
            // describe only the current attempt.
            String apiUrl = null;
            String requestUrl = null;
            String proxyUrl = null;
            String certType = null;
            boolean isInnerServiceRunning = vpnAgent.isServiceRunning();
            Map<String, String> item = new HashMap<>();
            ApiProxy apiProxy = null;
            String iniHhst = null;
            String hostAddress = null;
            int errorCode = -1;
            long reqTimestamp = 0L;
            String errorMessage = "null";
            boolean recordStat = true;
            // A one-element array lets the anonymous listener factory below store the OkHttp call,
            // since captured locals must be effectively final; the socket IP for that call is
            // popped later.
            okhttp3.Call[] okCall = new okhttp3.Call[1];

            try {
                PluginResolver speedMonitor = vpnAgent.getSpeedMonitor();

                OkHttpClient okHttpClient;
                Retrofit restAdapter;
                // The local speed-monitor proxy is tried only in round zero, only while the VPN
                // service is off and the monitor is running. apiProxy stays null on this path, so
                // its attempts never reach ProxyStatRecorder.
                if (times == 0 && !vpnAgent.isServiceRunning() && speedMonitor != null && speedMonitor.isRunning()) {

                    okHttpClient = HttpClientFactory.getDefaultClient()
                            .newBuilder()
                            .proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", speedMonitor.getPort())))
                            .build();
                    apiUrl = speedMonitor.getAddress();
                    certType = "";
                    item.put("second_proxy", "true");
                } else {
                    // Zeroing here means a fast IOException on a UrlEngine proxy is treated as a
                    // normal failure, not as a local-proxy retry.
                    localProxyTimes = 0;

                    // A forced proxy wins. Otherwise a bypass proxy is used while the VPN service
                    // runs and a regular one when it does not, each chosen by apiKey and the
                    // current round.
                    if (forcedProxy != null) {
                        apiProxy = forcedProxy;
                    } else if (isInnerServiceRunning) {
                        apiProxy = UrlEngine.getBypassVpnProxy(context, apiKey, times);
                    } else {
                        apiProxy = UrlEngine.getVpnProxy(context, apiKey, times);
                    }
                    long ping = apiProxy.getPing();

                    item.put("proxy_ping", String.valueOf(ping));
                    apiUrl = apiProxy.getProxy();
                    String sourceName = apiProxy.getSourceName();
                    String certStr = apiProxy.getCert();
                    Logger.info("BaseApiServiceDelegate", "Post to [%s], [%s], [certType:%s, source:%s]", apiProxy.getProxy(), apiProxy.getApi(), certStr, sourceName);

                    Uri url = Uri.parse(apiUrl);
                    hostAddress = url.getHost();
                    if (!TextUtils.isEmpty(hostAddress)) {
                        item.put("proxy", hostAddress);
                    }

                    // A user-trusted certificate combined with a configured device proxy switches
                    // certificate handling to "ignore".
                    proxyUrl = DeviceInfo.getProxyUrl(context);
                    if (ConfigStore.INSTANCE.isTrustUserCert(context) && !TextUtils.isEmpty(proxyUrl)) {
                        certStr = "ignore";
                    }
                    certType = certStr;

                    okHttpClient = HttpClientFactory.createClient(context, certStr);
                    iniHhst = apiProxy.getHhst();
                    if (!TextUtils.isEmpty(apiProxy.getIni())) {
                        if (!hasLoadIniHhst && (!TextUtils.isEmpty(hostAddress) && HostCheck.isIpAddress(hostAddress) || !TextUtils.isEmpty(iniHhst))) {
                            Logger.info("BaseApiServiceDelegate", "hostAddress：" + hostAddress);
                            Logger.info("BaseApiServiceDelegate", "hhst：" + iniHhst);
                            hasLoadIniHhst = true;
                            final String ini = apiProxy.getIni();
                            final String dnsAddress = HostCheck.isIpAddress(hostAddress) ? hostAddress : iniHhst;
                            Logger.info("BaseApiServiceDelegate", "set baseUrl by ini：" + ini);
                            apiUrl = ini;
                            okHttpClient = okHttpClient.newBuilder().dns(new Dns() {
                                @Override
                                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                                    Logger.info("BaseApiServiceDelegate", "lookup: " + hostname);
                                    if (ini.contains(hostname)) {
                                        Logger.info("BaseApiServiceDelegate", "lookup dns Address：" + dnsAddress);
                                        return Dns.SYSTEM.lookup(dnsAddress);
                                    }
                                    return Dns.SYSTEM.lookup(hostname);
                                }
                            }).build();
                            item.put("ini", ini);
                        }
                    }
                    item.put("proxy_source", sourceName);

                    // Source 1 reports the remote config fetch time, only when Firebase is
                    // present; source 2 reports the ServerGuardManager fetch time; other sources
                    // add none.
                    if (apiProxy.getSource() == 1) {
                        if (DeviceInfo.hasFirebase(context)) {
                            item.put("proxy_fetched_timestamp", String.valueOf(RemoteConfigManager.getInstance().getFetchTimeMillis()));
                        }
                    } else if (apiProxy.getSource() == 2) {
                        item.put("proxy_fetched_timestamp", String.valueOf(ServerGuardManager.getInstance().getFetchedTimestamp(context)));
                    }
                    item.put("second_proxy", "false");
                }
                // reqTimestamp marks the request start for cost_time, for the quick-failure test
                // in the IOException handler, and for the stats record.
                reqTimestamp = System.currentTimeMillis();
                final okhttp3.Call[] calls = okCall;
                // Wrapping the listener factory captures the exact OkHttp call, so EventListeners
                // can report the socket address it connected to; listener creation itself is
                // delegated unchanged.
                okHttpClient = okHttpClient.newBuilder().eventListenerFactory(new EventListener.Factory() {
                    @Override
                    public EventListener create(okhttp3.Call call) {
                        calls[0] = call;
                        return EventListeners.FACTORY.create(call);
                    }
                }).build();

                // A fresh Retrofit adapter is built per attempt because the base URL and client
                // differ by route.
                restAdapter = new Retrofit.Builder()
                        .client(okHttpClient)
                        .addConverterFactory(new JsonConverterFactory())
                        .baseUrl(apiUrl)
                        .build();

                item.put("api_name", baseUrl);
                item.put("retry_count", String.valueOf(times));
                String vpnStatus = ACVpnService.isConnecting() ? "2" : (vpnAgent.isServiceRunning() ? "1" : "0");
                item.put("vpn_status", vpnStatus);
                item.put("hhst", iniHhst);
                item.put("cert", certType);
                logApiEvent(context, "api_start", item);
                Object apiService = restAdapter.create(factory.getApiClass());
                String result = null;

                Map<String, String> apiHeaders;
                // An empty signature yields the standard headers; otherwise a nonce-bearing set is
                // built from it. With an ini override, the Host header carries hhst so the server
                // sees that host rather than the ini host.
                if (TextUtils.isEmpty(paramSignature)) {
                    apiHeaders = VpnHelper.buildApiHeaders(context);
                } else {
                    apiHeaders = VpnHelper.buildApiHeadersWithNonce(context, paramSignature);
                }
                if (!TextUtils.isEmpty(iniHhst)) {
                    apiHeaders.put("Host", iniHhst);
                }
                // Encoding may add X-Content-Encoding to apiHeaders, so it must run after the
                // headers are built and before the call is created.
                String encodedBody = encodeRequestBody(apiHeaders, rawRequestBody, apiKey2);

                // The digest is an MD5 hex of the raw, unencrypted body. An empty digest aborts
                // the whole request with null, though the finally block still runs.
                String shouldLoadNextProxy = CryptoUtils.md5Hex(rawRequestBody);
                if (TextUtils.isEmpty(shouldLoadNextProxy)) {
                    return null;
                }
                apiHeaders.put("X-Request-Digest", shouldLoadNextProxy);

                Call call = factory.createCall(apiService, apiHeaders, encodedBody);
                requestUrl = getRequestUrl(call, apiUrl);

                Response<String> response = call.execute();
                // The socket IP is popped right after execution; the IOException path pops it as
                // well.
                item.put("socket_ip", EventListeners.popHostAddress(okCall[0]));
                item.put("cost_time", secondsSince(reqTimestamp));
                errorCode = response.code();
                boolean isGzipResponse = "gzip".equals(response.headers().get("X-Content-Encoding"));
                // Any 2xx response ends the loop with the parsed body.
                if (response.isSuccessful()) {
                    Logger.info("BaseApiServiceDelegate", "%s. success %s. url: %s", baseUrl, isGzipResponse ? "(GZIP)" : "(not-GZIP)", requestUrl);

                    String status = ACVpnService.isConnecting() ? "2" : (vpnAgent.isServiceRunning() ? "1" : "0");
                    item.put("vpn_status", status);
                    logApiEvent(context, "api_succeed", item);
                    String responseString = parseResponseBody(context, response, apiKey2);
                    result = responseString;
                    String str = result;
                    return str;
                }

                // For a non-2xx response, error_code is always added and the request URL only for
                // 4xx codes, then the failure is reported. A 461 is reported too before it becomes
                // an AuthorizeException.
                item.put("error_code", String.valueOf(errorCode));
                if (String.valueOf(errorCode).startsWith("4")) {
                    item.put("url", requestUrl);
                }
                reportApiFailureCode(context, requestUrl, errorCode, item);
                if (errorCode != 461) {
                    String errorBody = parseResponseBody(context, response, apiKey2);
                    if (!TextUtils.isEmpty(errorBody)) {
                        Logger.warn("BaseApiServiceDelegate", "%s connection error. code: %d, error: %s, url: %s", requestUrl, errorCode, errorBody, requestUrl);
                    } else {
                        Logger.warn("BaseApiServiceDelegate", "%s connection error. code: %d, message: %s, url: %s ", requestUrl, errorCode, response.message(), requestUrl);
                    }

                    // A 422 aborts with the error body. A 401, 403, 404, 502 or 504 advances the
                    // matching UrlEngine index and marks the loop for another round. Other codes
                    // still bump times but leave loadNextProxy unchanged, so a 500 in the first
                    // round, with nothing earlier setting it, ends the loop and returns null.
                    if (errorCode == 422) {
                        throw sneakyThrow(new Http422Exception(errorBody));
                    } else if (errorCode == 401 || errorCode == 403 || errorCode == 404 || errorCode == 502 || errorCode == 504) {
                        loadNextProxy = true;
                        if (isInnerServiceRunning) {
                            UrlEngine.advanceBypassIndex();
                        } else {
                            UrlEngine.advanceProxyIndex();
                        }
                    }
                    times++;
                    continue;
                }

                Logger.warn("BaseApiServiceDelegate", "%s unauthorized. code: %d, url: %s", requestUrl, errorCode, requestUrl);
                throw sneakyThrow(new AuthorizeException("unauthorized"));
            } catch (IOException e) {
                Logger.errorWithThrowable("BaseApiServiceDelegate", e, "%s. err. times: %d, localProxyTimes:%d, url: %s", apiKey, times, localProxyTimes, requestUrl);
                DeviceInfo.reportError(e);
                // A failure within 400 ms through the local proxy is retried up to three times,
                // with sleeps of 500, 1000 and 1500 ms. These retries do not advance times, so
                // round zero reuses the local proxy. On the fourth quick failure localProxyTimes
                // is 4, so the failure is reported and times moves to 1, switching to UrlEngine
                // proxies.
                if (localProxyTimes > 0 && localProxyTimes <= 3 && System.currentTimeMillis() - reqTimestamp < 400) {
                    SystemClock.sleep(localProxyTimes * 500);
                    localProxyTimes++;
                    // a quick failure through the local proxy is not recorded
                    recordStat = false;
                    loadNextProxy = true;
                    continue;
                }
                item.put("socket_ip", EventListeners.popHostAddress(okCall[0]));
                item.put("cost_time", secondsSince(reqTimestamp));
                errorMessage = e.getMessage();
                // Other transport errors are reported with code -1 and the exception message, then
                // the proxy or bypass index advances as it does for the retryable HTTP codes.
                reportApiFailure(context, requestUrl, -1, e.getMessage(), item);
                loadNextProxy = true;
                if (isInnerServiceRunning) {
                    UrlEngine.advanceBypassIndex();
                } else {
                    UrlEngine.advanceProxyIndex();
                }
                times++;
                continue;
            } finally {
                // Runs on every exit from the attempt, returns and throws included, but records
                // only main requests that went through an ApiProxy.
                if (isMainRequest && recordStat && apiProxy != null) {
                    ProxyStatRecorder.getInstance(context).addSummaryData(ProxySummary.ProxyData.newInstance(reqTimestamp, requestUrl, apiProxy, errorCode, errorMessage));
                }
            }
        // retry only after the proxy was switched, and at most twice in total
        } while (times < 2 && loadNextProxy);
        // Reached when the rounds run out or when a failure did not request another proxy.
        return null;
    }

    /**
     * Default entry point: no forced proxy, no signature, and stats are recorded.
     */
    public static String postRequest(Context context, String baseUrl, String apiKey, String rawRequestBody, ApiCallFactory factory) {
        return executeRequest(context, baseUrl, null, apiKey, rawRequestBody, "", factory, true);
    }

    /**
     * Adds a parameter signature, which switches the request to the nonce header set.
     */
    public static String postRequestWithParam(Context context, String baseUrl, String apiKey, String rawRequestBody, String paramSignature, ApiCallFactory factory) {
        return executeRequest(context, baseUrl, null, apiKey, rawRequestBody, paramSignature, factory, true);
    }

    /**
     * Uses the given proxy in every round instead of asking UrlEngine, with stats recorded.
     */
    public static String postRequestWithProxy(Context context, String baseUrl, ApiProxy forcedProxy, String apiKey, String rawRequestBody, String paramSignature, ApiCallFactory factory) {
        return executeRequest(context, baseUrl, forcedProxy, apiKey, rawRequestBody, paramSignature, factory, true);
    }

    /**
     * Forces a proxy but passes isMainRequest false, so no proxy summary is recorded; the proxy
     * comes before baseUrl in this parameter list.
     */
    public static String requestWithProxy(Context context, ApiProxy forcedProxy, String baseUrl, String apiKey, String rawRequestBody, ApiCallFactory factory) {
        return executeRequest(context, baseUrl, forcedProxy, apiKey, rawRequestBody, "", factory, false);
    }

    /**
     * Mutates params with imsi (from the SIM operator, when known) and network_status before
     * passing them to StatAgent. executeRequest reuses one map across its events, so these keys
     * carry over into later events.
     */
    private static void logApiEvent(Context context, String eventName, Map<String, String> params) {
        String simOperator = DeviceInfo.getSimOperator(context);
        if (!TextUtils.isEmpty(simOperator)) {
            params.put("imsi", simOperator);
        }
        String networkInfo = DeviceInfo.getNetworkInfo(context);
        params.put("network_status", networkInfo);
        StatAgent.onEvent(context, eventName, params);
    }

    /** Throws the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites and the cast is erased, so a checked
        // exception escapes undeclared. The RuntimeException return type lets callers write throw
        // sneakyThrow(...) so the compiler treats that path as ended.
        throw (T) thrown;
    }
}
