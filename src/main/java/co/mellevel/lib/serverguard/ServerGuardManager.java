/*
 * Singleton that loads the guard's configuration, hands its proxy list to UrlEngine and runs check
 * rounds that fetch remote data and look for a newer configuration. init starts the
 * RoundScheduler, whose completion runs fetchConfig, then applyConfig and the first
 * startCheckRound. A round walks the checker chain, and the first successful fetch is parsed on
 * the io executor and applied through handleCheckFinish. Separately, reportRequestResult feeds
 * request failures into the ip tracker, and reaching its threshold reapplies the proxy list
 * without blocked hosts. state guards these steps, and latch lets awaitInit wait for the first
 * load.
 */
package co.mellevel.lib.serverguard;

import app.dnsconfig.DecodeResult;
import app.dnsconfig.DecodedConfig;
import app.dnsconfig.DecoderHolder;
import app.dnsconfig.PackageVerifier;
import executor.ExecutorProvider;
import executor.ExecutorSource;
import executor.IoExecutor;
import executor.ThreadHelper;
import app.fetch.FetchConfig;
import app.fetch.FetchTaskFactory;
import schedule.ConfigStore;
import schedule.RoundScheduler;
import app.util.Logger;
import app.vpn.UrlEngine;
import app.vpn.VpnSettings;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.ssl.SslNativeUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class ServerGuardManager implements AliveChecker.Listener, UrlFailureTracker.UrlFailureListener, IpFailureTracker.IpFailureListener {
    private DecodedConfig fetched;
    private ProxyPhotoStats store;
    private Application app;
    private GuardConfig config;
    private AliveChecker checker;
    private static final ServerGuardManager INSTANCE = new ServerGuardManager();
    // 0: stopped, 1: initializing, 2: ready, 3: check round running
    private int state = 0;
    private final UrlFailureTracker urlTracker;
    private final IpFailureTracker ipTracker;

    /**
     * Created by init and counted down once the first fetchConfig has run, whether or not a config
     * was obtained.
     */
    private volatile CountDownLatch latch;

    private final RoundScheduler roundScheduler;
    private final ThreadHelper threadHelper;
    private final IoExecutor ioExecutor;
    private final Executor executor;

    public static ServerGuardManager getInstance() {
        return INSTANCE;
    }

    public boolean isChecking() {
        return state == 1 || state == 3;
    }

    ServerGuardManager() {
        urlTracker = new UrlFailureTracker(this);
        ipTracker = new IpFailureTracker(this);

        ExecutorProvider executorProvider = ExecutorProvider.getInstance();
        threadHelper = executorProvider.getThreadHelper();
        ioExecutor = executorProvider.getIoExecutor();
        executor = executorProvider.getExecutor();
        // Scheduler work runs on the io executor; when it completes, the first config load begins.
        roundScheduler = new RoundScheduler(ioExecutor, new RoundScheduler.Callback() {
            @Override
            public void onComplete() {
                fetchConfig(false);
            }
        });
    }

    /**
     * Called by the ip tracker once per host, when that host first reaches the threshold.
     */
    @Override
    public void onIpBlocked(String ip, String reason) {
        getStore().reportProxyToServer("proxy_ip", ip);
    }

    @Override
    public void onUrlBlocked(String url, String reason) {
        getStore().reportProxyToServer("photo", url);
    }

    /**
     * A failure seen while the network is down is dropped rather than counted, so a lost
     * connection does not block every host.
     */
    private void reportIpBlock(final String ip, final String reason) {
        NetworkChecker.checkNetwork(app, new NetworkChecker.NetworkCallback() {
            @Override
            public void onResult(boolean available) {
                if (!available) {
                    Logger.warn("DNSG-Mgr", "NetworkAvailableChecker failed 4 ip %s. %s", ip, "Assume network down.");
                    return;
                }
                Logger.info("DNSG-Mgr", "NetworkAvailableChecker available 4 ip %s. %s", ip, "resume report ip block.");
                handleIpFailure(ip, reason);
            }
        });
    }

    private void handleIpFailure(String ip, String reason) {
        // Whether the failed host is in the current config's list is only recorded in the reason.
        boolean inConfig = new ProxyNodeSelector().containsNode(config.getHost(), fetched.getModel(), ip);
        Logger.warn("DNSG-Mgr", "policy ip %s failed. inConfigList: %b", ip, inConfig);
        String prefix = reason + "inconfig=";
        String fullReason = new StringBuilder().append(prefix).append(inConfig ? "1" : "0").toString();
        ipTracker.recordFailure(ip, fullReason);
        // Once a host is blocked, the list is applied again without blocked nodes, and this recurs
        // on each later failure of that host.
        if (ipTracker.isBlocked(ip)) {
            applyIpList(true);
        }
    }

    private ProxyPhotoStats getStore() {
        if (store == null) {
            store = ProxyPhotoStatsProvider.getInstance(app);
        }
        return store;
    }

    @Override
    public boolean isUrlBlocked(String url) {
        return urlTracker.isBlocked(url);
    }

    /** Failures are counted by host (handleRequestResult), so a proxy url is looked up by its host. */
    @Override
    public boolean isIpBlocked(String host) {
        return ipTracker.isBlocked(host.contains("://") ? Uri.parse(host).getHost() : host);
    }

    /**
     * Blocks a worker thread until the first config load finishes; it returns at once if init was
     * never called, and an interrupt ends the wait silently.
     */
    public void awaitInit() {
        if (threadHelper.isMainThread()) {
            throw new RuntimeException("Do not call this on ui thread.");
        }
        try {
            if (latch != null) {
                latch.await();
            }
        } catch (InterruptedException ignored) {
        }
    }

    private boolean isInitialized() {
        threadHelper.ensureReady();
        return state >= 2;
    }

    /**
     * A new factory per dispatch, using the configured fetch cache settings or defaults, with
     * fetch work routed to this manager's thread helper and executor.
     */
    private FetchTaskFactory createDispatcher() {
        FetchConfig store = config.getCacheStore();
        if (store == null) {
            store = new FetchConfig();
        }
        return new FetchTaskFactory(app, store, new ExecutorSource() {
            @Override
            public ThreadHelper getThreadHelper() {
                return ServerGuardManager.getThreadHelper(ServerGuardManager.this);
            }

            @Override
            public Executor getExecutor() {
                return ServerGuardManager.getExecutor(ServerGuardManager.this);
            }
        });
    }

    public void startCheckRound() {
        if (!isInitialized()) {
            Logger.warn("DNSG-Mgr", "initialization not finished.");
            return;
        }
        if (fetched == null) {
            Logger.warn("DNSG-Mgr", "empty decode result.");
            return;
        }
        if (state == 3) {
            Logger.warn("DNSG-Mgr", "last CheckRound not finished.");
            return;
        }
        if (checker == null) {
            Logger.warn("DNSG-Mgr", "no available AliveChecker.");
            return;
        }
        // Measured from the last time a remote config was accepted or matched the local one: with
        // an interval of 600, a round is refused until 600000 ms have passed.
        int interval = fetched.getModel().getInterval();
        long since = System.currentTimeMillis() - VpnSettings.getAliveConfigUpdatedTimestamp(app);
        if (since < interval * 1000L) {
            Logger.warn("DNSG-Mgr", "too early to start AliveWatcher.");
            return;
        }

        // The round stays in state 3 until onAllFailed or handleCheckFinish sets it back to 2.
        state = 3;
        Logger.info("DNSG-Mgr", "CheckRound --start--");
        // Quotas from the last round are zeroed so each checker can take its one candidate again;
        // dispatch starts with no target url, which the image checker does not need.
        checker.reset();
        checker.dispatch(createDispatcher(), null);
    }

    @Override
    public void onFetchStart(AliveChecker checker, String url) {
        Logger.warn("DNSG-Mgr", "onFetchStart %s", url);
        getStore().reportRenewStart(url);
    }

    @Override
    public void onRequestResult(AliveChecker checker, String url, int code) {
        getStore().reportRenewFail(url);
        // only image checkers pass the failed url on to their parent
        if (checker.getType() == 0) {
            if (checker.allowsRetry()) {
                recordUrlFailure(url, code);
            }
        } else {
            url = null;
        }
        // The same checker is dispatched again; with its quota used it falls through to its
        // parent, so an image failure becomes a node fetch of that image, and a node failure, now
        // with a null url, ends in onAllFailed.
        checker.dispatch(createDispatcher(), url);
    }

    /**
     * Checks connectivity first, so image failures during a network outage are not counted against
     * the url.
     */
    private void recordUrlFailure(final String url, final int code) {
        NetworkChecker.checkNetwork(app, new NetworkChecker.NetworkCallback() {
            @Override
            public void onResult(boolean available) {
                if (!available) {
                    Logger.warn("DNSG-Mgr", "NetworkAvailableChecker failed 4 url: %s. %s ", url, "Assume network down");
                    return;
                }
                Logger.info("DNSG-Mgr", "NetworkAvailableChecker available 4 url: %s. %s", url, "resume report url block.");
                urlTracker.recordFailure(url, "code=" + code);
            }
        });
    }

    /**
     * Entry point for results of requests made elsewhere; the work moves to the io executor and
     * the caller returns at once.
     */
    public void reportRequestResult(final String url, final int code) {
        if (url == null) {
            return;
        }

        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                handleRequestResult(url, code);
            }
        });
    }

    private void handleRequestResult(String url, int result) {
        Logger.info("DNSG-Mgr", "Request Result: %s: %d", url, result);
        // Codes 1 to 499 mean the host answered, so nothing is recorded; 0, negative codes and
        // codes of 500 and above, such as -1 or 502, count as a failure of the host.
        if (result > 0 && result < 500) {
            return;
        }
        final String model = Uri.parse(url).getHost();
        final String reason = String.format(Locale.getDefault(), "code=%d&host=%s", result, model);
        // Tracker and config access happen on the thread helper, and are skipped until a config
        // has loaded.
        threadHelper.execute(new Runnable() {
            @Override
            public void run() {
                if (!isInitialized()) {
                    return;
                }
                reportIpBlock(model, reason);
            }
        });
    }

    @Override
    public void onRemoteData(AliveChecker checker, String url, final byte[] bytes) {
        getStore().reportRenewSuccess(url);
        final String finalUrl = url;
        // The current config's time is captured now, so the remote data is compared with the
        // config active when the fetch returned.
        final long local = fetched.getTime();
        ioExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onRemoteConfig(finalUrl, bytes, local);
            }
        });
    }

    @Override
    public void onAllFailed() {
        // Only url counts are cleared; ip counts carry over to the next round.
        resetUrlState();
        state = 2;
        Logger.warn("DNSG-Mgr", "CheckRound all failed. wait for another round.");
    }

    /**
     * Must run before startCheckRound and the listener paths, which read config and app.
     */
    public void init(GuardConfig config) {
        latch = new CountDownLatch(1);
        this.config = config;
        app = config.getApplication();
        state = 1;
        roundScheduler.start(app, this.config.isDebug());
    }

    private void fetchConfig(boolean force) {
        // Skipped once a config is loaded (state 2 or 3); after a failed load state is 0, so this
        // check does not stop a later call.
        if (state >= 2) {
            return;
        }

        threadHelper.ensureReady();
        applyConfig(roundScheduler.fetchConfig(force));
        roundScheduler.finish();

        // Released even when loading failed, so awaitInit does not wait on a failed load.
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Stores the time in the settings store and hands it to the native SSL helper; a failure in
     * the native call is only logged.
     */
    private void saveFetchedTimestamp(Context context) {
        long now = System.currentTimeMillis();
        VpnSettings.openStore(context).encode("fetched_timestamp", now);
        try {
            SslNativeUtil.n1001(now);
        } catch (Exception ex) {
            Logger.error("TAG_sslNativeUtil", "setFetchedTimestamp: " + ex.getMessage());
        }
    }

    public long getFetchedTimestamp(Context context) {
        return VpnSettings.openStore(context).decodeLong("fetched_timestamp");
    }

    DecodedConfig parseRemoteConfig(String url, PackageVerifier parser, long local) {
        getStore().reportAnalysisStart(url);
        long remote = parser.getTimestamp();
        // -1 from the verifier means no usable time, and the data is rejected before decoding.
        if (remote == -1L) {
            getStore().reportAnalysisFail(url, "invalid_time_version");
            Logger.warn("DNSG-Mgr", "remote time invalid.");
            return null;
        } else if (remote <= local) {
            if (remote == local) {
                VpnSettings.setAliveConfigUpdatedTimestamp(app, System.currentTimeMillis());
            }
            if (config.isDebug()) {
                Logger.info("DNSG-Mgr", "legacy remote jpg, remote time: %s, local time: %s", PackageVerifier.formatTime(remote), PackageVerifier.formatTime(local));
            } else {
                Logger.info("DNSG-Mgr", "remote jpg older.");
            }
            getStore().reportAnalysisSuccess(url);
            return null;
        } else {
            DecodeResult decodeResult = parser.buildResult();
            if (!decodeResult.isSuccess()) {
                getStore().reportAnalysisFail(url, decodeResult.getError());
                Logger.warn("DNSG-Mgr", "parse remote failed.");
                return null;
            }

            // The decoder may write a failure reason here; if it does not, 'unknown' is reported.
            AtomicReference reason = new AtomicReference("unknown");
            DecodedConfig config = DecoderHolder.getDecoder().decode(decodeResult, reason);
            if (config == null) {
                getStore().reportAnalysisFail(url, (String) reason.get());
                return config;
            }

            // Accepting a newer config restarts the interval that startCheckRound checks.
            VpnSettings.setAliveConfigUpdatedTimestamp(app, System.currentTimeMillis());
            getStore().reportAnalysisSuccess(url);
            return config;
        }
    }

    private void handleCheckFinish(DecodedConfig result) {
        // The round ends whether or not a config came back; null keeps the current config and
        // checker chain.
        state = 2;
        Logger.warn("DNSG-Mgr", "CheckRound complete.");
        if (result == null) {
            return;
        }
        fetched = result;
        if (this.config.isDebug()) {
            Logger.info("DNSG-Mgr", "new config apply: %s", new Gson().toJson(result.getModel()));
            Logger.info("DNSG-Mgr", "config create time: %s", PackageVerifier.formatTime(result.getTime()));
        }
        // Same steps as applyConfig, except that no new round is started here.
        applyIpList(false);
        resetIpState();
        rebuildChecker();
    }

    private void onRemoteConfig(String src, byte[] bytes, long local) {
        // Runs on the io executor; the bytes are saved only after they decode into a newer config,
        // and a failed save is only logged.
        final DecodedConfig fetch = parseRemoteConfig(src, new PackageVerifier(bytes, false), local);
        if (fetch != null) {
            Logger.info("DNSG-Mgr", "parse remote success");
            if (!ConfigStore.save(app, bytes)) {
                Logger.warn("DNSG-Mgr", "save remote failed");
            }
        }

        threadHelper.execute(new Runnable() {
            @Override
            public void run() {
                handleCheckFinish(fetch);
            }
        });
    }

    private void applyIpList(boolean filterBlock) {
        ArrayList availableIps = new ArrayList();
        List nodeList = new ProxyNodeSelector().getNodes(config.getHost(), fetched.getModel());
        for (int i = 0; i < nodeList.size(); i++) {
            ApiProxy proxy = (ApiProxy) nodeList.get(i);
            // With filterBlock false every node is applied; with true, nodes whose host has
            // reached the ip threshold are dropped.
            if (!filterBlock || !isIpBlocked(proxy.getProxy())) {
                availableIps.add(proxy);
            }
        }
        if (this.config.isDebug()) {
            Logger.info("DNSG-Mgr", "ip list to apply: %s", TextUtils.join(";", availableIps));
        }
        // The fetched timestamp is saved only when at least one node remains, but the list goes to
        // UrlEngine even when it is empty.
        if (!availableIps.isEmpty()) {
            Logger.info("DNSG-Mgr", "applyIpList: not empty, set fetched timestamp");
            saveFetchedTimestamp(app);
        }
        if (!UrlEngine.applyRemoteList(availableIps, app.getApplicationContext())) {
            Logger.warn("DNSG-Mgr", "all ip failed!!!");
        }
    }

    private void applyConfig(DecodedConfig result) {
        // No config at load time stops the guard: state 0, no checker built and no round started.
        if (result == null) {
            state = 0;
            Logger.error("DNSG-Mgr", "fetch config failed! Everything stopped!!!");
            return;
        }
        state = 2;
        fetched = result;
        if (this.config.isDebug()) {
            Logger.info("DNSG-Mgr", "new config apply: %s", new Gson().toJson(result.getModel()));
            Logger.info("DNSG-Mgr", "config create time: %s", PackageVerifier.formatTime(result.getTime()));
        }
        // Order matters: fetched must be set before applyIpList and resetIpState read its model,
        // and the checker is rebuilt before startCheckRound checks it.
        applyIpList(false);
        resetIpState();
        rebuildChecker();
        startCheckRound();
    }

    private void resetIpState() {
        resetUrlState();
        ipTracker.clear();
        // Thresholds come from the new model: pr_th for hosts here, img_th for urls in
        // resetUrlState.
        ipTracker.setThreshold(fetched.getModel().getPr_th());
    }

    private void resetUrlState() {
        urlTracker.clear();
        urlTracker.setThreshold(fetched.getModel().getImg_th());
    }

    private void rebuildChecker() {
        if (checker != null) {
            // Detaching the old chain makes its late fetch results go nowhere and its blocked
            // checks return true, so it starts no new fetches.
            checker.clearListener();
        }
        checker = CheckerFactory.create(config.getHost(), fetched.getModel());
        checker.setListener(this);
    }

    /**
     * Static accessors used by the anonymous ExecutorSource in createDispatcher.
     */
    static Executor getExecutor(ServerGuardManager x0) {
        return x0.executor;
    }

    static ThreadHelper getThreadHelper(ServerGuardManager x0) {
        return x0.threadHelper;
    }
}
