/*
 * Collects sampled per-request proxy summaries in memory and uploads them in batches on a
 * repeating main-thread timer. The constructor loads the "summary_config" remote JSON, which gives
 * a lookup URL, the timer interval and per-region sampling rates keyed by URI substring. The
 * lookup URL is resolved in the background into proxy endpoint fields (cname, host header, initial
 * IP, cert type, port). addSummaryData admits items by random draw. Each tick builds one
 * ProxySummary from every pending item and hands its JSON, plus an optional ApiProxy, to a
 * ProxyResetTask on the priority executor. Uploading leaves the pending list intact; only
 * clearSummaryData empties it.
 */
package app.stat;

import app.config.RemoteConfigManager;
import app.dns.DnsResultListener;
import app.dns.fetch.Do53FetchRunnable;
import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.Logger;
import app.vpn.ServerConfig;
import app.vpn2.ProxyResetTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import co.mellevel.lib.model.ProxySummary;
import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class ProxyStatRecorder {

    private static volatile ProxyStatRecorder instance;
    /**
     * Static and shared with getInstance; each constructor call overwrites it with the application
     * context.
     */
    private static Context appContext;

    private volatile JSONObject summaryConfig;
    private String configUrl;

    /**
     * Upload period in seconds. The config's "interval" replaces it only when the config also has
     * a non-empty url.
     */
    private int interval = 10;

    // 待发送的缓存日志
    private final List<ProxySummary.ProxyData> pendingSummaries = new CopyOnWriteArrayList<>();

    /**
     * Maps a URI substring to the probability of keeping a matching item. Insertion order follows
     * the config's keys, so the first substring that matches is the one used.
     */
    private final Map<String, Double> sampleRates = new LinkedHashMap<>(8);


    /**
     * Written by the lookup callback on an executor thread and read on the main thread during
     * upload, hence volatile.
     */
    private volatile String cname;
    private volatile String initialIp;
    private volatile String hostHeader;
    /**
     * Kept when a lookup result has an empty cert.
     */
    private volatile String certType = "ca";
    private volatile int port = -1;

    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {

                case MsgWhat.CHECK_SUMMARY: {
                    Logger.debug("TAG_SummaryUtil", "handleMessage: CHECK_SUMMARY");
                    // The next tick is queued before uploading, so the loop continues whichever
                    // early return uploadSummary takes. The interval is re-read on every tick.
                    handler.sendEmptyMessageDelayed(MsgWhat.CHECK_SUMMARY, interval * 1000L);
                    uploadSummary();
                    return true;
                }

                default:
                    break;
            }
            return false;
        }
    });

    public ProxyStatRecorder(Context context) {
        appContext = context.getApplicationContext();
        // Config is loaded before the first tick is scheduled, so a configured interval already
        // applies to the first delay.
        loadConfig();
        handler.sendEmptyMessageDelayed(MsgWhat.CHECK_SUMMARY, interval * 1000L);
    }

    public static ProxyStatRecorder getInstance(Context context) {
        // Double-checked locking on the volatile field. After the first creation, the context
        // argument is ignored.
        if (instance == null) {
            synchronized (ProxyStatRecorder.class) {
                if (instance == null) instance = new ProxyStatRecorder(context);
            }
        }
        return instance;
    }

    /**
     * 上传缓存的汇总日志
     */
    private void uploadSummary() {
        // 1. 是否存在待发送日志
        if (pendingSummaries.isEmpty()) {
            Logger.debug("TAG_SummaryUtil", "Summary data empty, SKIP upload");
            return;
        }

        // 2. 是否存在DO53下发的数据
        if (TextUtils.isEmpty(cname) && TextUtils.isEmpty(hostHeader)) {
            // With no resolved endpoint, the upload goes ahead only if the server config enables
            // summary logs, and the proxy below is then null.
            boolean needSendSummary = ServerConfig.isSummaryLogEnabled(appContext);
            if (!needSendSummary) {
                Logger.debug("TAG_SummaryUtil", "uploadSummary: CNAME null, SKIP upload...");
                return;
            }
            Logger.debug("TAG_SummaryUtil", "uploadSummary: needSendSummary use normal proxy upload");
        }

        ProxySummary summary = ProxySummary.withCommonData(appContext);
        for (ProxySummary.ProxyData data : pendingSummaries) summary.addData(data);

        String json = JsonUtil.toJson2(summary);
        Logger.info("TAG_SummaryUtil", "handleProxySummary: " + json);

        // A proxy is built when either cname or host header was resolved; otherwise null is passed
        // to the task.
        ApiProxy proxy = TextUtils.isEmpty(cname) && TextUtils.isEmpty(hostHeader)
                ? null
                : new ApiProxy.Builder()
                .withProxy("https://" + cname)
                .withCert(certType)
                .withSource(3)
                .withPort(port)
                .withIni(initialIp)
                .withHhst(hostHeader)
                .build();
        // Posted to the main handler, which then hands the network work to the priority executor.
        handler.post(() -> PriorityExecutor.getInstance().execute(new ProxyResetTask(appContext, proxy, json)));
    }

    public void addSummaryData(ProxySummary.ProxyData data) {
        if (data == null) return;
        String key = null;
        for (String rate : sampleRates.keySet()) {
            if (data.uri.contains(rate)) {
                key = rate;
                break;
            }
        }

        // URIs matching no configured substring fall back to the "all" rate. If "all" is absent
        // too, rate is null and the item is dropped.
        if (TextUtils.isEmpty(key)) key = "all";

        Double rate = sampleRates.get(key);
        double random = new Random(System.currentTimeMillis()).nextDouble();
        Logger.debug("TAG_SummaryUtil", "try addSummaryData: url=%s, ratio=%f, random=%f", data.uri, rate, random);
        // With rate 0.2, an item is kept when the draw in [0, 1) is below 0.2, so roughly one in
        // five are kept. A rate of 0 keeps none.
        if (rate != null && random < rate) {
            Logger.debug("TAG_SummaryUtil", "Summary data added!");
            pendingSummaries.add(data);
        }
    }

    public void clearSummaryData() {
        pendingSummaries.clear();
    }

    /**
     * The first call parses the config. Later calls only retry the endpoint lookup, and only while
     * neither cname nor host header has been resolved.
     */
    public void loadConfig() {
        if (summaryConfig != null) {
            if (!TextUtils.isEmpty(cname) || !TextUtils.isEmpty(hostHeader)) return;
            fetchDo53Settings();
            return;
        }

        summaryConfig = RemoteConfigManager.getInstance().getOnlineJsonOrOffline("summary_config");
        Logger.debug("TAG_SummaryUtil", "get [summary_config]:" + summaryConfig);
        if (summaryConfig == null) return;

        configUrl = summaryConfig.optString("url");
        // Without a url, parsing stops here. The interval stays at its default and sampleRates
        // stays empty, so addSummaryData keeps nothing.
        if (TextUtils.isEmpty(configUrl)) return;
        fetchDo53Settings();

        interval = summaryConfig.optInt("interval", 10);

        JSONObject countries = summaryConfig.optJSONObject("countries");
        if (countries == null) return;
        JSONObject country = countries.optJSONObject(DeviceInfo.getRegion(appContext));
        // An entry for the device region takes precedence over the "all" entry.
        if (country == null) country = countries.optJSONObject("all");
        if (country == null) return;

        JSONObject sampleRateJson = country.optJSONObject("sample_rate_by_api");
        if (sampleRateJson == null) return;
        Iterator<String> it = sampleRateJson.keys();
        while (it.hasNext()) {
            String key = it.next();
            // optDouble yields NaN for a missing or non-numeric value. Since random < NaN is
            // false, such a key drops every matching item.
            sampleRates.put(key, sampleRateJson.optDouble(key));
        }

        Logger.debug("TAG_SummaryUtil", "parseConfig: \nurl=%s\ninterval=%d\nsample rate=%s", configUrl, interval, sampleRates);
    }

    /**
     * Resolves configUrl on the priority executor. On success, the callback fills the endpoint
     * fields used by later uploads; on error, they keep their previous values.
     */
    private void fetchDo53Settings() {
        if (TextUtils.isEmpty(configUrl)) return;
        Do53FetchRunnable runnable = new Do53FetchRunnable(appContext, configUrl, new DnsResultListener() {
            @Override
            public void onFinish() {
                DnsResultListener.super.onFinish();
            }

            @Override
            public void onError(String host, String err) {
                Logger.debug("TAG_SummaryUtil", "%s Do53 onFetchFailed: %s", host, err);
            }

            @Override
            public void onResult(String host, String cname, String ini, String cert, int port, String hhst) {
                setCname(cname);
                setInitialIp(ini);
                setHostHeader(hhst);
                // An empty cert keeps the previous type, which starts as "ca".
                if (!TextUtils.isEmpty(cert)) setCertType(cert);
                setPort(port);
                Logger.debug("TAG_SummaryUtil", "Do53 onFetchSuccessful: CNAME=" + getCname() + " mINI=" + getInitialIp() + " mHHST=" + getHostHeader() + " mCERT=" + getCertType() + " mPORT=" + getPort());
            }
        });
        PriorityExecutor.getInstance().execute(runnable);
    }


    private void setCname(String cname) {
        this.cname = cname;
    }

    private void setInitialIp(String initialIp) {
        this.initialIp = initialIp;
    }

    private void setHostHeader(String hostHeader) {
        this.hostHeader = hostHeader;
    }

    private void setCertType(String certType) {
        this.certType = certType;
    }

    private void setPort(int port) {
        this.port = port;
    }


    private String getCname() {
        return cname;
    }

    private String getInitialIp() {
        return initialIp;
    }

    private String getHostHeader() {
        return hostHeader;
    }

    private String getCertType() {
        return certType;
    }

    private int getPort() {
        return port;
    }

    private static class MsgWhat {
        private static final int CHECK_SUMMARY = 1000;
    }
}
