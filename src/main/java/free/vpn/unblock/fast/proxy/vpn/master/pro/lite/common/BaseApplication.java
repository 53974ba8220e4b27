/*
 * Sets up the application per process and according to privacy consent. onCreate runs the base
 * init and makes sure WorkManager exists, creating it manually if needed. A secondary process then
 * only gets its own WebView data directory and stops. The main process sets the remote config
 * context, registers the lifecycle callbacks, and calls initSdks only when the "agree_privacy"
 * flag is stored true. initSdks wires the log settings listener first, starts the storage, stats,
 * proxy and ad libraries, and queues the attribution and analytics setup on PriorityExecutor.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.common;

import base.ApplicationBase;

import app.config.RemoteConfigManager;

import app.util.DeviceInfo;
import app.util.Logger;

import app.userprop.UserPropertyUtil;

import app.util2.AdjustUtil;

import app.vpn.VpnHelper;
import app.vpn.VpnSettings;

import app.common.AdShowPrefs;
import app.common.AppLifecycleCallbacks;
import app.common.AppUtils;
import app.common.ServerGuardInit;
import app.common.WindowUtils;

import settings.SettingsListener;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.proxy.core.ProxyManager;
import co.mellevel.lib.ssl.SslNativeUtil;
import co.mellevel.lib.ssl.SslUtil;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.stat.executor.Prioritized;

import com.mellevel.spkv.SpKV;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

public class BaseApplication extends ApplicationBase {

    public static boolean initialized = false;
    public static long startTime = 0;

    private void initEarly() {

    }

    private void initAfterPrivacy() {
        initAdjust();
        initAnalytics();

        RemoteConfigManager.getInstance().updateOnlineConfig(this , R.xml.remote_config_defaults , false);
    }

    @Override
    public void onCreate() {
        // initEarly runs before the base class onCreate.
        initEarly();

        super.onCreate();
        // The process name is read first, so a WorkManager failure can be reported under it and
        // the secondary-process check can use it.
        String processName = getProcessName(this);
        // Initialize WorkManager manually when it is not available yet
        try {
            WorkManager.getInstance(this);
        } catch (Exception e) {
            // A failed manual init is only reported as a stat event named after the process;
            // startup continues without WorkManager.
            try {
                Configuration.Builder builder = new Configuration.Builder();
                if (Logger.isLoggable(Log.DEBUG)) builder.setMinimumLoggingLevel(Log.DEBUG);
                WorkManager.initialize(this , builder.build());
            } catch (Exception e1) {
                StatAgent.onEvent(this , "WM-error_" + processName ,
                        "msg" , e1.getMessage());
            }
        }
        // Secondary processes only get their own WebView data directory
        if (!TextUtils.equals(processName , getPackageName())) {
            // setDataDirectorySuffix exists only from API 28; older versions keep the shared
            // directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WebView.setDataDirectorySuffix(processName);
            }
            return;
        }
        RemoteConfigManager.getInstance().setContext(this);
        registerActivityLifecycleCallbacks(AppLifecycleCallbacks.getInstance());

        // Without stored consent none of the SDKs start in this onCreate.
        if (AdShowPrefs.getBoolean(this , "agree_privacy")) {
            initSdks();
        }
    }

    public void initSdks() {
        // The settings listener is registered before the other libraries start, so later setting
        // changes reach the native calls.
        initSslListener();
        SpKV.initialize(this);
        StatAgent.init(this);
        SslUtil.reportAppInfo(this);

        // Firebase is initialized only when BlockTestManager.init returns false.
        if (!BlockTestManager.init(this)) {
            FirebaseApp.initializeApp(this);
        }

        ProxyManager manager = ProxyManager.getInstance();
        manager.initialize(this);

        // initAfterPrivacy is queued on the executor rather than called inline.
        PriorityExecutor.getInstance().execute(this::initAfterPrivacy);

        // ServerGuardInit runs only when the region check matches one of these ten codes.
        if (WindowUtils.isInRegionList(this , "RU" , "IR" , "AE" , "EG" , "QA", "TR", "AZ", "TZ", "YE", "SA")) {
            ServerGuardInit.init(this);
        }

        // The kill switch is turned off every time the SDKs start.
        VpnSettings.setKillSwitch(this , false);

        AdConfigManager.init(this);
    }

    /**
     * Falls back to another source if the activity manager or the process list is missing; a null
     * name differs from the package name, so that process is then treated as secondary.
     */
    private String getProcessName(Context context) {
        // The current process is found by matching its pid in the running-process list.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager != null ?
                activityManager.getRunningAppProcesses() : null;
        if (runningAppProcesses == null) return readProcessName();
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            if (info.pid == android.os.Process.myPid()) {
                return info.processName;
            }
        }
        return readProcessName();
    }

    private static String readProcessName() {
        // From API 28 the platform call is used. Before that, the first line of /proc/self/cmdline
        // is read and trimmed, and trim also strips NUL padding because it removes every char up
        // to U+0020. A read error gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return Application.getProcessName();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"))) {
            String name = reader.readLine();
            return name != null ? name.trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private void initAnalytics() {
        AppUtils.clearDeprecatedUserProperties(this);
        // The install age is reported as a decimal string, for example "3".
        UserPropertyUtil.reportProperty(this , "day_installed", String.valueOf(AppUtils.daysInstalled(this)));
        UserPropertyUtil.reportProperty(this , "device_country_code", DeviceInfo.getSimCountry(this));

        // The advertising id lookup runs as a separate low-priority task.
        PriorityExecutor.getInstance().execute(new AdvertisingIdTask(this));
    }

    private void initAdjust() {
        // When block type 9 is set, initAdjust is skipped and only logged.
        if (BlockTestManager.isTypeBlocked(9)) {
            Logger.debug("TAG-BlockTestManager", "Adjust blocked, SKIP...");
        } else {
            AdjustUtil.initByApplication(this , VpnHelper.getAndroidId(this));
        }
    }

    private void initSslListener() {
        // Each callback passes the new value to one SslNativeUtil call and catches any exception,
        // so a failing native call is only logged.
        Logger.initLogConfig(this , new SettingsListener() {
            @Override
            public void onLogAllowChanged(boolean isLogAllowed) {
                Logger.debug("TAG_sslNativeUtil", "onLogAllowChanged: " + isLogAllowed);
                try {
                    SslNativeUtil.n1008(isLogAllowed);
                } catch (Exception e) {
                    Logger.error("TAG_sslNativeUtil", "updateLogAllow: " + e.getMessage());
                }
            }

            @Override
            public void onNetworkTypeChanged(String newNetworkType) {
                Logger.debug("TAG_sslNativeUtil", "onNetworkTypeChanged: "+ newNetworkType);
                try {
                    SslNativeUtil.n1010(newNetworkType);
                } catch (Exception e) {
                    Logger.error("TAG_sslNativeUtil", "updateNetworkType: " + e.getMessage());
                }
            }

            @Override
            public void onHttpsProxyInfoChanged(String onHttpsProxyInfoChanged) {
                Logger.debug("TAG_sslNativeUtil", "onHttpsProxyInfoChanged: " + onHttpsProxyInfoChanged);
                try {
                    SslNativeUtil.n1009(onHttpsProxyInfoChanged);
                } catch (Exception e) {
                    Logger.error("TAG_sslNativeUtil", "updateNetworkProxyInfo: " + e.getMessage());
                }
            }

            @Override
            public void onRemoteFetchedTimeChanged(long timestamp) {
                Logger.debug("TAG_sslNativeUtil", "onRemoteFetchedTimeChanged: " + timestamp);
                try {
                    SslNativeUtil.n1000(timestamp);
                } catch (Exception e) {
                    Logger.error("TAG_sslNativeUtil", "updateRemoteFetchedTimestamp: " + e.getMessage());
                }
            }

            @Override
            public void onDebugConfigChanged(boolean isEnabled) {
                Logger.debug("TAG_sslNativeUtil", "onDebugConfigChanged: " + isEnabled);
                try {
                    SslNativeUtil.n1012(isEnabled);
                } catch (Exception e) {
                    Logger.error("TAG_sslNativeUtil", "updateUseDebugConfig: " + e.getMessage());
                }
            }

            @Override
            public void onProxyBlockChanged(boolean isBlocked) {
                Logger.debug("TAG_sslNativeUtil", "onProxyBlockChanged: " + isBlocked);
                try {
                    SslNativeUtil.n1007(isBlocked);
                } catch (Exception e) {
                    Logger.error("TAG_sslNativeUtil", "updateProxyBlocked: " + e.getMessage());
                }
            }

            @Override
            public void onCountryChanged(String isoCountry) {
                Logger.debug("TAG_sslNativeUtil", "onCountryChanged: " + isoCountry);
                try {
                    SslNativeUtil.n1011(isoCountry);
                } catch (Exception e) {
                    Logger.error("TAG_sslNativeUtil", "updateCountry: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The task keeps the application context. It reports the advertising id only when it is
     * non-empty and swallows every exception, including a null info result.
     */
    private static class AdvertisingIdTask implements Runnable , Prioritized {

        private final Context appContext;

        private AdvertisingIdTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                String adId = adInfo.getId();
                if (!TextUtils.isEmpty(adId)) {
                    UserPropertyUtil.reportProperty(appContext , "device_ad_id", adId);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getPriority() {
            // The executor receives the LOW ordinal as this task's priority.
            return Priority.LOW.ordinal();
        }
    }
}
