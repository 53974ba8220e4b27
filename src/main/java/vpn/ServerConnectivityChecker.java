/*
 * Checks reachability through a VPN server by sending HEAD requests to five fixed sites and
 * recording each outcome as a connect_detect stat event. checkUrls stores the server, the app
 * context and a connected flag, then enqueues one asynchronous call per site on a shared OkHttp
 * client. The callbacks run later and read that shared state. The first successful response while
 * the VPN service runs also emits a detect_result event and clears the flag. Calling checkUrl
 * before checkUrls has set the context sends no stat events.
 */
package vpn;

import android.content.Context;
import android.text.TextUtils;

import app.util.Logger;
import app.vpn.VpnUserState;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatAgent;


import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServerConnectivityChecker {

    public final String logTag = "TAG_" + this.getClass().getSimpleName();
    private final String[] testUrls = {"https://www.google.com", "https://www.facebook.com", "https://www.youtube.com", "https://www.baidu.com", "https://yandex.com"};
    /**
     * Weak references to in-flight calls, keyed by URL, so the map does not keep calls alive;
     * checking the same URL again replaces its entry.
     */
    private final Map pendingCalls = new ConcurrentHashMap(this.testUrls.length);
    private Context context;
    /**
     * Set by checkUrls and cleared by the qualifying response that sends detect_result, so
     * responses handled after it skip that event. It is written from callback threads, hence
     * volatile.
     */
    private volatile boolean connected = false;
    private VpnServer server;
    private volatile OkHttpClient client = null;

    public static ServerConnectivityChecker getInstance() {
        return ServerConnectivityChecker.InstanceHolder.INSTANCE;
    }

    private OkHttpClient buildHttpClient() {
        // Lazily created once, double-checked under a class lock
        if (this.client == null) {
            // client is volatile so the double check sees a fully built client.
            synchronized (ServerConnectivityChecker.class) {
                if (this.client == null) {
                    // Connect, read and write timeouts are 60 seconds each.
                    this.client = new OkHttpClient.Builder().connectTimeout(60L, TimeUnit.SECONDS).readTimeout(60L, TimeUnit.SECONDS).writeTimeout(60L, TimeUnit.SECONDS).build();
                }
            }
        }

        return this.client;
    }

    /**
     * Uses the server's host, flag and protocol, or empty strings when no server is set; does
     * nothing without a context.
     */
    private void reportDetectResult(String url, long costMs) {
        if (this.context != null) {
            String protocol = "";
            String flag = "";
            String host = "";
            if (this.server != null) {
                host = this.server.host;
                flag = this.server.flag;
                protocol = this.server.protocol;
            }

            HashMap params = new HashMap(5);
            params.put("url", url);
            params.put("country", flag);
            params.put("host", host);
            params.put("protocol", protocol);
            params.put("cost_ms", String.valueOf(costMs));
            StatAgent.onEvent(this.context, "detect_result", params);
        }
    }

    /**
     * respCode is either an HTTP status code or one of the markers -1, -2, expire or interrupt,
     * and errMsg may be null.
     */
    private void reportConnectResult(String url, boolean success, String respCode, String errMsg, long costMs) {
        if (this.context != null) {
            String protocol = "";
            String flag = "";
            String host = "";
            if (this.server != null) {
                host = this.server.host;
                flag = this.server.flag;
                protocol = this.server.protocol;
            }

            HashMap params = new HashMap(8);
            params.put("url", url);
            params.put("country", flag);
            params.put("host", host);
            params.put("is_succ", String.valueOf(success));
            params.put("resp_code", String.valueOf(respCode));
            params.put("err_msg", errMsg);
            params.put("protocol", protocol);
            params.put("cost_ms", String.valueOf(costMs));
            StatAgent.onEvent(this.context, "connect_detect", params);
        }
    }

    /**
     * A null server only logs. Otherwise each test URL is enqueued on its own call, so this method
     * returns before any result arrives.
     */
    public void checkUrls(VpnServer vpnServer) {
        Logger.warn(this.logTag, "---detectUrlsConnection--- \uff0cisConnected = %s", vpnServer != null);
        if (vpnServer != null) {
            this.connected = true;
            this.context = VpnUserState.appContext;
            this.server = vpnServer;
            String[] urls = this.testUrls;
            int count = urls.length;

            for(int i = 0; i < count; ++i) {
                this.checkUrl(urls[i]);
            }

        }
    }

    /**
     * Empty or null URLs are ignored. startTime is taken before the call is enqueued, so failure
     * costs include queueing and connection time.
     */
    public void checkUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Request request = (new Request.Builder()).head().url(url).build();
            long startTime = System.currentTimeMillis();

            try {
                Call call = this.buildHttpClient().newCall(request);
                this.pendingCalls.put(url, new WeakReference(call));
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call failedCall, IOException e) {
                        Logger.error(ServerConnectivityChecker.this.logTag, "onFailure, url = %s, e = %s", url, e.getMessage());
                        long costMs = System.currentTimeMillis() - startTime;
                        // The default code is -1. The timeout check runs before the cancellation
                        // check, so a cancelled call that timed out reports expire.
                        String respCode = "-1";
                        if (e instanceof SocketTimeoutException) {
                            respCode = "expire";
                        } else if (failedCall.isCanceled()) {
                            respCode = "interrupt";
                        }

                        reportConnectResult(url, false, respCode, e.getMessage(), costMs);
                    }

                    @Override
                    public void onResponse(Call respondedCall, Response response) {
                        Logger.debug(ServerConnectivityChecker.this.logTag, "onResponse, url = %s, isSuccess = %s, code = %s , msg = %s ", url, response.isSuccessful(), response.code(), response.message());
                        // Uses OkHttp's send and receive timestamps instead of startTime, so time
                        // spent queued before sending is excluded.
                        long costMs = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                        reportConnectResult(url, response.isSuccessful(), String.valueOf(response.code()), response.message(), costMs);
                        // Needs the VPN service running, a 2xx response and the flag still set.
                        if (VpnAgent.getInstance(ServerConnectivityChecker.this.context).isServiceRunning() && response.isSuccessful() && ServerConnectivityChecker.this.connected) {
                            ServerConnectivityChecker.this.connected = false;
                            ServerConnectivityChecker.this.reportDetectResult(url, costMs);
                        }

                    }
                });
            } catch (Exception e) {
                // Failures while creating, storing or enqueuing the call report code -2.
                long costMs = System.currentTimeMillis() - startTime;
                this.reportConnectResult(url, false, "-2", e.getMessage(), costMs);
                Logger.error(this.logTag, "Exception, url = %s, e = %s", url, e.getMessage());
            }

        }
    }

    private ServerConnectivityChecker() {
    }

    /**
     * Its static field is created when the holder is first used, which the JVM does once under
     * class-initialization locking.
     */
    public abstract static class InstanceHolder {
        public static ServerConnectivityChecker INSTANCE = new ServerConnectivityChecker();
    }
}
