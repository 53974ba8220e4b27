/*
 * Retries user activation through alternative API endpoints read from the remote
 * "vip_bypass_config" JSON. run marks the attempt as in progress, loadProxyConfig builds ApiProxy
 * entries for the device region, and pingAllProxies sends an asynchronous ping to each one. The
 * first ping answer goes to activateWithProxy; after a timeout, or after every ping fails, a
 * random entry goes there instead. The start time, activation status and single pending callback
 * are static and shared across instances, so registerCallback can answer callers before, during or
 * after a run.
 */
package app.vpn2;

import app.api2.MainApiDelegate;
import app.config.RemoteConfigManager;
import app.util2.AppTypeUtil;
import app.http.HttpClientFactory;
import account.UserInfo;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.HostCheck;
import app.vpn.VpnHelper;
import app.vpn.VpnUserState;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetryActivateTask implements Runnable, Prioritized {

    /**
     * Reset by every constructor; reportStep measures elapsed seconds from this value.
     */
    private static long startTime;
    /**
     * 1 after construction, 2 while run is working, 3 after success and 4 after failure;
     * registerCallback treats anything above 2 as finished.
     */
    private static int activateStatus;
    /**
     * Holds at most one waiting caller, which is answered and cleared when activation succeeds or
     * fails.
     */
    private static ActivateCallback pendingCallback;
    private final Context context;
    /**
     * Milliseconds allowed for connect, read and write on each ping; replaced by ping_time_out
     * from the config.
     */
    private long pingTimeout = 3000;
    /**
     * Set by the first activateWithProxy call and never cleared here, so each instance activates
     * at most once even when several pings answer.
     */
    private boolean activating = false;

    private ArrayList<ApiProxy> proxyList;
    /**
     * Counts ping failures from both enqueue errors and non-timeout callbacks; reaching
     * proxyList.size() triggers the random fallback.
     */
    private int failCount = 0;

    public RetryActivateTask(Context context) {
        this.context = context;

        startTime = System.currentTimeMillis();
        activateStatus = 1;
    }


    private void activateRandomProxy() {
        if (proxyList != null && !proxyList.isEmpty()) {
            // With three proxies, nextInt(3) yields 0 to 2, so each entry has an equal chance of
            // being chosen.
            int index = new Random().nextInt(proxyList.size());
            activateWithProxy(proxyList.get(index));
        }
    }

    private void activateWithProxy(ApiProxy proxy) {
        if (activating) {
            return;
        }
        activating = true;
        reportStep(STEP.STEP_ACTIVATE, null, null);
        UserInfo userInfo = null;
        try {
            // Any exception from the request or from parsing leaves userInfo null, which sends the
            // flow into the failure branch below.
            String response = MainApiDelegate.retryActivateUser(context, proxy);
            userInfo = VpnHelper.parseActivationResponse(context, response);
        } catch (Exception exception) {
            DeviceInfo.reportError(exception);
        }

        if (userInfo != null) {
            reportStep(STEP.STEP_ACTIVATE_SUCCESS, null, null);
            activateStatus = 3;
            Logger.info("RetryActivateTask", "alreadyActivated: " + (VpnUserState.userInfo == null));
            // A user that is already stored is kept; the new result is saved only when none
            // exists.
            if (null == VpnUserState.userInfo) {
                VpnUserState.userInfo = userInfo;
                VpnUserState.saveUserInfo(context, userInfo, false);
                //request remain minutes if need
                if (VpnHelper.isQueryRemain(context)) {
                    // Runs the remaining-minutes query synchronously on this thread instead of
                    // queuing it.
                    RemainQueryTask remainTask = new RemainQueryTask(context, VpnUserState.userInfo);
                    remainTask.run();
                }
            }
            // Clearing the callback after calling it makes a waiting caller hear the outcome only
            // once.
            if (pendingCallback != null) {
                pendingCallback.onResult(true);
                pendingCallback = null;
            }
        } else {
            reportStep(STEP.STEP_ACTIVATE_ERROR, null, null);
            activateStatus = 4; //激活失败
            if (pendingCallback != null) {
                pendingCallback.onResult(false);
                pendingCallback = null;
            }
        }

    }


    /**
     * True only when the remote config holds a non-empty JSON object.
     */
    public static boolean hasBypassConfig() {
        JSONObject configJson = loadBypassConfig();
        return configJson != null && configJson.length() > 0;
    }

    private static JSONObject loadBypassConfig() {
        return RemoteConfigManager.getInstance().getOnlineJsonOnly("vip_bypass_config");
    }


    private void reportStep(STEP step, String key, String value) {
        if (null == step) {
            return;
        }
        // Whole seconds since construction; e.g. 125000 ms gives 125, which is outside 0..120, so
        // nothing is reported.
        int spend = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (spend >= 0 && spend <= 120) {
            Map<String, String> params = new HashMap<>();
            params.put("sec_used", String.valueOf(spend));
            if (null != key && null != value) {
                params.put(key, value);
            }

            // Every step is reported under its own name; the three activation steps are also
            // reported under a second event name with the same params.
            VpnAgent.getInstance(context).reportEventWithParams(step.mStepInfo, params);
            if (step == STEP.STEP_ACTIVATE) {
                VpnAgent.getInstance(context).reportEventWithParams("activate2_start", params);
            } else if (step == STEP.STEP_ACTIVATE_SUCCESS) {
                VpnAgent.getInstance(context).reportEventWithParams("activate2_succ", params);
            } else if (step == STEP.STEP_ACTIVATE_ERROR) {
                VpnAgent.getInstance(context).reportEventWithParams("activate2_fail", params);
            }
        }
    }

    /**
     * Answers at once when a user already exists or the status is 3 or 4. Otherwise it stores the
     * callback, replacing any earlier one that was never answered.
     */
    public static void registerCallback(ActivateCallback callback) {
        if (null == callback) {
            return;
        }
        if (null != VpnUserState.userInfo) {
            callback.onResult(true);
            return;
        }

        if (activateStatus > 2) {
            callback.onResult(activateStatus == 3);
            return;
        }

        pendingCallback = callback;
    }

    private void pingAllProxies() {
        if (context == null) {
            return;
        }
        if (proxyList == null || proxyList.isEmpty()) {
            Logger.warn("RetryActivateTask", "proxyList is empty!");
            return;
        }
        String device = DeviceInfo.getRegion(context);
        // One callback object serves every ping request, so failCount and the activating flag
        // coordinate all of their answers.
        Callback callback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info("RetryActivateTask", String.format(
                        Locale.US,
                        "Failure ping Proxy: %s||Exception: %s",
                        call.request().url().host(),
                        e.getMessage())
                );
                // 超时直接随机激活
                if (e instanceof SocketTimeoutException) {
                    // A timeout skips the failure count and goes straight to a random proxy.
                    activateRandomProxy();
                } else {
                    failCount++;
                    // Tests for equality rather than greater-than, so the fallback fires once,
                    // when the last counted failure arrives.
                    if (failCount == proxyList.size()) {
                        activateRandomProxy();
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The tag has the form "index#startMillis"; e.g. "2#5000" means proxy 2 was sent
                // at 5000 ms, so the delay is the current time minus 5000.
                final String tag = (String) call.request().tag();
                int index;
                long requestTime, costTime;
                if (tag != null) {
                    String[] tagArray = tag.split("#");
                    index = Integer.parseInt(tagArray[0]);
                    requestTime = Long.parseLong(tagArray[1]);
                    costTime = System.currentTimeMillis() - requestTime;
                    Logger.info("RetryActivateTask", String.format(
                            Locale.US,
                            "Successful ping Proxy: %s || delay=%d",
                            call.request().url().host(), costTime)
                    );
                    ApiProxy seleProxy = proxyList.get(index);
                    seleProxy.setPing(costTime);
                    // Any HTTP response, whatever its status code, counts as a successful ping and
                    // starts activation with that proxy.
                    onPingSucceeded(seleProxy);
                }
                // Closing the body lets OkHttp release the connection.
                if (response.body() != null) {
                    response.body().close();
                }
            }
        };
        // One builder is reused for every proxy, so each pass sets or removes the Host header and
        // sets the URL so no values carry over from the previous proxy.
        Request.Builder builder = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK);
        builder.addHeader("User-Agent", "ver=" + DeviceInfo.getVersionCode(context) + "#country=" + device);
        for (int index = 0; index < proxyList.size(); index++) {
            ApiProxy seleProxy = proxyList.get(index);
            try {
                // gen url and start ping
                Logger.info("RetryActivateTask", "Ping " + seleProxy.getProxy());
                if (!TextUtils.isEmpty(seleProxy.getHhst())) {
                    builder.header("Host", seleProxy.getHhst());
                } else {
                    builder.removeHeader("Host");
                }
                if (!TextUtils.isEmpty(seleProxy.getIni())) {
                    // When ini is present the request goes to ini's URL, and the custom DNS below
                    // decides which address that host resolves to.
                    builder.url(seleProxy.getIni() + "mms/ping/v1/ping");
                } else {
                    builder.url(seleProxy.getProxy() + "mms/ping/v1/ping");
                }
                Request request = builder.tag(index + "#" + System.currentTimeMillis()).build();
                // Each proxy gets its own client so it carries its own certificate setting and the
                // configured timeouts.
                final OkHttpClient.Builder clientBuilder = HttpClientFactory.createClient(context, seleProxy.getCert()).newBuilder()
                        .connectTimeout(pingTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(pingTimeout, TimeUnit.MILLISECONDS)
                        .writeTimeout(pingTimeout, TimeUnit.MILLISECONDS);
                if (!TextUtils.isEmpty(seleProxy.getIni())) {
                    final String ini = seleProxy.getIni();
                    String host = Uri.parse(seleProxy.getProxy()).getHost();
                    String hhst = seleProxy.getHhst();
                    // Pick the address that the ini host is resolved to
                    if (!HostCheck.isIpAddress(host) && !TextUtils.isEmpty(hhst)) {
                        host = hhst;
                    }
                    final String ipAddress = host;
                    clientBuilder.dns(new Dns() {
                        @Override
                        public List<InetAddress> lookup(String origin) throws UnknownHostException {
                            // Any host name that appears as a substring of the ini string resolves
                            // to the chosen address; other names resolve normally.
                            if (ini.contains(origin)) {
                                Logger.info("RetryActivateTask", "ping lookup dns Address：" + ipAddress);
                                return Dns.SYSTEM.lookup(ipAddress);
                            }

                            return Dns.SYSTEM.lookup(origin);
                        }
                    });
                }
                // enqueue returns at once; results arrive on OkHttp threads through the shared
                // callback.
                clientBuilder.build().newCall(request).enqueue(callback);
            } catch (Exception ex) {
                Logger.error("RetryActivateTask", "Ping exception:" + ex.getMessage());
                // A request that fails to build or enqueue counts toward failCount just like a
                // failed ping.
                failCount++;
                if (failCount == proxyList.size()) {
                    activateRandomProxy();
                }
            }
        }
    }

    private void onPingSucceeded(ApiProxy seleProxy) {
        activateWithProxy(seleProxy);
    }

    @Override
    public int getPriority() {
        return Priority.HIGH.ordinal();
    }

    public void loadProxyConfig() {
        if (context == null) {
            return;
        }
        // Other app types stop here without changing the status.
        if (!AppTypeUtil.isPaidTierB(context)) {
            Logger.warn("RetryActivateTask", "vip retry activate is not enable!");
            return;
        }

        //已经激活
        if (VpnUserState.userInfo != null && VpnUserState.userInfo.userId > 0) {
            // A stored user with a positive id counts as activated, so the status becomes 3 and
            // any waiting caller hears true, without building any proxies.
            Logger.warn("RetryActivateTask", "parseConfig: already activate, uid: " + VpnUserState.userInfo.userId);
            if (pendingCallback != null) {
                pendingCallback.onResult(true);
                pendingCallback = null;
            }

            activateStatus = 3;
            return;
        }

        JSONObject configJson = loadBypassConfig();
        Logger.info("RetryActivateTask", "config: " + configJson);
        //服务器没有下发配置
        if (configJson == null || configJson.length() == 0) {
            Logger.warn("RetryActivateTask", "vip_bypass_config is null!");
            return;
        }

        // A missing ping_time_out keeps 3000 ms.
        pingTimeout = configJson.optLong("ping_time_out", 3000);
        String deviceRegin = DeviceInfo.getRegion(context);
        JSONArray serverArray;

        // Uses the region-specific server list first, falling back to the "DEFAULT" array when the
        // region's list is missing or empty.
        serverArray = configJson.optJSONArray(deviceRegin);
        if (serverArray == null || serverArray.length() == 0) {
            serverArray = configJson.optJSONArray("DEFAULT");
        }

        // Having no server list at all counts as a failed activation, status 4.
        if (serverArray == null || serverArray.length() == 0) {
            Logger.warn("RetryActivateTask", "vip_bypass_config  > server is null!");
            activateStatus = 4;
            if (pendingCallback != null) {
                pendingCallback.onResult(false);
                pendingCallback = null;
            }
            return;
        }

        // Entries are appended, so a second call on the same instance adds another copy of every
        // server.
        if (null == proxyList) {
            proxyList = new ArrayList<ApiProxy>();
        }

        for (int i = 0; i < serverArray.length(); i++) {

            JSONObject serverJson = serverArray.optJSONObject(i);
            String addr = serverJson.optString("addr");
            String cert = serverJson.optString("cert");
            String hhst = serverJson.optString("hhst");
            String ini;
            Object iniObj = serverJson.opt("ini");
            // ini may be an array, from which one entry is picked at random, or a plain string; a
            // missing key leaves ini null.
            if (iniObj instanceof JSONArray) {
                JSONArray iniArray = (JSONArray) iniObj;
                if (iniArray.length() > 1) {
                    ini = iniArray.optString(new Random().nextInt(iniArray.length()));
                } else if (iniArray.length() > 0) {
                    ini = iniArray.optString(0);
                } else {
                    ini = "";
                }
            } else {
                ini = (String) iniObj;
            }

            // -1 stands for no port when the config lists none; otherwise one listed port is
            // picked at random.
            int port = -1;
            JSONArray portArray = serverJson.optJSONArray("ports");
            if (portArray != null && portArray.length() > 0) {
                port = portArray.optInt(new Random().nextInt(portArray.length()));
            }

            ApiProxy proxy = new ApiProxy.Builder()
                    .withProxy(addr)
                    .withCert(cert)
                    .withSource(1)
                    .withIni(ini)
                    .withPort(port)
                    .withHhst(hhst)
                    .build();

            proxyList.add(proxy);


        }

    }

    @Override
    public void run() {
        Logger.info("RetryActivateTask", "run RetryActivateTask");
        // Status 2 tells registerCallback the attempt is under way, so callers wait in
        // pendingCallback.
        activateStatus = 2;
        loadProxyConfig();
        // The list is empty when the feature is off, the config is missing or the user is already
        // active, so there is nothing to ping.
        if (proxyList == null || proxyList.isEmpty()) {
            Logger.warn("RetryActivateTask", "proxyList is Empty!!");
            return;
        }
        pingAllProxies();
    }

    /**
     * Receives true on activation success and false on failure, on whichever thread finishes the
     * attempt.
     */
    public interface ActivateCallback {
        void onResult(boolean success);
    }
}
