/*
 * Runs the device VPN as an Android VpnService that hosts one of four tunnel engines (IPsec,
 * OpenVPN, SSR/ISSR, WireGuard), picked by the "protocol" extra of each start command, created on
 * first use and kept in a field. Engines report back through handleStatus and broadcastError.
 * These drop reports from any protocol other than the current one, update the static connecting
 * and connected flags that are mirrored into native code, adjust the foreground notification and
 * rebroadcast the status. TrafficMonitor callbacks drive a staged periodic timer broadcast, a
 * one-time flow report and a slow-speed notification timer. Static helpers record and protect
 * sockets so their traffic bypasses the tunnel, and disconnect and stopVpn stop whichever engines
 * exist.
 */
package co.mellevel.lib;

import ssr.AutoSwitchConfig;
import ssr.SSRProxy;

import app.config.RemoteConfigManager;

import app.util.DeviceInfo;
import app.util.Logger;

import app.vpn.EncryptedFileUtils;
import app.vpn.GameBoosterHelper;
import app.vpn.VpnNotificationHelper;
import app.vpn.ServerConfig;
import app.vpn.TrafficMonitor;
import app.vpn.VpnActionKeys;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.SSRNodeInfo;
import co.mellevel.lib.openvpn.OpenVpnProxy;
import co.mellevel.lib.ssl.SslNativeUtil;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.strongswan.CharonVpnServiceProxy;
import co.mellevel.lib.strongswan.StrongSwanProxy;

import com.github.shadowsocks.bg.SSRVpnServiceProxy;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.resource4.Strings;
import app.util2.BroadcastUtil;
import app.vpn2.BypassManager;
import app.vpn2.DiagnoseEventSendTask;
import app.vpn2.VpnSpeedMonitor;

import vpn.Refreshable;

import wireguard.WireGuardTunnel;


/**
 * The static instance is set in onCreate and cleared in onDestroy, so the static helpers only
 * reach a live service object between those two calls.
 */
public class ACVpnService extends VpnService implements TrafficMonitor.TrafficListener {
    /**
     * Maps an owner reference to the TCP sockets already passed to protect. It is guarded by lock,
     * and an owner's entry is dropped by unregisterSockets.
     */
    private static final Map tcpSockets = new HashMap();
    /**
     * Same bookkeeping as tcpSockets, for UDP sockets.
     */
    private static final Map udpSockets = new HashMap();
    private static PendingIntent configureIntent;
    /**
     * Written only through updateNativeConnected, which also pushes the value to native code; read
     * by isConnected and onTrafficUpdate.
     */
    private static volatile boolean connected = false;
    private static volatile ACVpnService instance;
    private static volatile boolean active = false;
    /**
     * Guards both socket maps; the class monitor used by the static synchronized methods is a
     * separate lock.
     */
    private static final Object lock = new Object();
    private volatile StrongSwanProxy strongSwanProxy;
    private volatile OpenVpnProxy openVpnProxy;
    private volatile WireGuardTunnel wireGuardTunnel;
    /** Keeps the foreground notification when the IPsec engine is told to stop. */
    public boolean keepForeground = false;

    private volatile SSRProxy ssrProxy;
    /**
     * Set by every non-null start command and cleared only by disconnect(false). While it is
     * false, updateForeground shows notification status -1 unless foreground is forced.
     */
    private volatile boolean serviceStarted;

    private ServiceBinder binder;
    /**
     * The protocol of the last start command; status and error reports for any other protocol are
     * ignored.
     */
    private String protocol = "";
    /**
     * Start of the current timer period in milliseconds; 0 turns the periodic timer off in
     * onTrafficUpdate.
     */
    private long connectedTime = 0L;
    /**
     * Index into the period table of onTrafficUpdate: 0, 1 and 2 use fixed periods, and 3 and
     * above use the remote timer config.
     */
    private int timerStage = 0;
    /**
     * Objects refreshed on revoke and forgotten on destroy.
     */
    private final List<Refreshable> cleanupTasks = new ArrayList<>();
    private ConnectivityReceiver connectivityReceiver;
    private Handler handler;
    private Timer slowTimer;
    /**
     * Seconds counted by the slow timer; it stops growing at 61, after the slow notification has
     * been shown once.
     */
    private int mSlowTime = 0;
    /**
     * Ensures the remote timer config is read only once per service object, the first time stage 3
     * is reached.
     */
    private boolean adConfigLoaded = false;
    /**
     * Stage-3 timer period: at least 240000 ms when the config enables it, 0 when the config
     * disables it.
     */
    private long adIntervalMillis = 240000L;
    /**
     * Maximum stage-3 timer firings per day; 0 means no daily cap.
     */
    private int adDailyLimit = 0;
    /**
     * True while a start command has gone ahead; revoke, destroy and disconnect(false) clear it.
     * With status 0 it decides whether the foreground notification is kept.
     */
    public volatile boolean connectionActive = true;
    /**
     * Connection time used for the one-time flow report; reset to 0 once the report is sent.
     */
    private long connectStartTime = 0L;
    private static volatile boolean connecting = false;
    public static Map metadata = new HashMap<>(8);

    /**
     * Picks the notification for a status. If the service was never started and foreground isn't
     * forced, status -1 is shown. Otherwise the status notification is shown only while
     * connecting, for statuses 8, 12 or 14, or when forced. Status 0 while connecting leaves the
     * notification untouched if connectionActive is true and removes it if false. Any other case
     * leaves the foreground. Example: status 0 after disconnect(false) cleared connecting removes
     * the foreground through the last branch.
     */
    private void updateForeground(int status, boolean isNeedForeground) {
        if (!serviceStarted && !isNeedForeground) {
            VpnNotificationHelper.showStatusNotification(ACVpnService.this, -1);
            return;
        }

        if (connecting || status == 8 || status == 12 || status == 14 || isNeedForeground) {
            if (status == 0 && !isNeedForeground) {
                if (connectionActive) {
                    return;
                } else {
                    stopForeground(true);
                }
            } else {
                VpnNotificationHelper.showStatusNotification(ACVpnService.this, status);
            }
        } else {
            stopForeground(true);
        }
    }

    /**
     * Ticks once a second from 0. On the tick where the count equals 60 it shows slow status -2
     * once and moves to 61, which stops later ticks from changing it. The tick runs on the Timer
     * thread, not the main thread.
     */
    private void startSlowTimer() {
        slowTimer = new Timer();
        mSlowTime = 0;
        slowTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mSlowTime == 60) {
                    VpnNotificationHelper.showStatusNotification(ACVpnService.this, -2);
                    Logger.error("", "show Slow Notification");
                    mSlowTime++;
                } else {
                    if (mSlowTime < 60) {
                        mSlowTime++;
                    }
                }
            }
        }, 0, 1000);
    }

    /**
     * Resetting the count to 0 lets onTrafficUpdate start a fresh 60-second count at the next low
     * reading.
     */
    private void stopSlowTimer() {
        if (slowTimer != null) {
            slowTimer.cancel();
            slowTimer = null;
        }
        mSlowTime = 0;
    }

    /**
     * With needAutoConnet true, connectionActive and the connecting flag stay true and
     * serviceStarted is kept, so the notification can stay up while the engines are stopped. With
     * false, the service is marked fully stopped. Any failure is reported, not rethrown. Nothing
     * happens when no service object exists.
     */
    public static synchronized void disconnect(boolean needAutoConnet) {
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "");
        }
        if (instance != null) {
            instance.connectionActive = needAutoConnet;
            updateNativeConnecting(needAutoConnet);
            try {
                instance.stopVpn(false);

                if (!needAutoConnet) {
                    instance.serviceStarted = false;
                }
            } catch (Throwable e) {
                DeviceInfo.reportError(e);
            }
        }
    }

    /**
     * Stores the flag, then passes isConnecting() to native code. That value is false whenever no
     * instance exists, even if the stored flag is true. Native failures are only logged.
     */
    private static void updateNativeConnecting(boolean connecting) {
        ACVpnService.connecting = connecting;
        try {
            SslNativeUtil.n1013(ACVpnService.isConnecting());
        } catch (Exception e) {
            Logger.error("", "updateVpnConnecting: " + e.getMessage());
        }
    }

    public class ServiceBinder extends Binder {
    }

    /**
     * Forwards the active network info to the OpenVPN engine, only if that engine has been
     * created. A SecurityException from reading the network state is ignored.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    try {
                        OpenVpnProxy proxy = getOpenVpnProxy(ACVpnService.this);
                        if (proxy != null) {
                            proxy.notifyNetworkInfo(cm.getActiveNetworkInfo());
                        }
                    } catch (SecurityException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Same pattern as updateNativeConnecting: native code gets isConnected(), which also requires
     * a live instance.
     */
    private void updateNativeConnected(boolean connected) {
        ACVpnService.connected = connected;
        try {
            SslNativeUtil.n1004(ACVpnService.isConnected());
        } catch (Exception e) {
            Logger.error("", "updateVpnConnected: " + e.getMessage());
        }
    }

    /**
     * Each (ref, socket) pair is recorded once. protect runs only when the pair is first recorded
     * and only if a service object exists at that moment, so a repeat call with the same pair does
     * nothing.
     */
    public static void protectUdpSocket(Object ref, DatagramSocket socket) {
        synchronized (lock) {
            if (!udpSockets.containsKey(ref)) {
                udpSockets.put(ref, new ArrayList());
            }
            List sockets = (List) udpSockets.get(ref);
            if (!sockets.contains(socket)) {
                sockets.add(socket);
                if (instance != null) {
                    instance.protect(socket);
                }
            }
        }
    }

    /**
     * TCP counterpart of protectUdpSocket, with the same record-once and protect-once rule.
     */
    public static void protectTcpSocket(Object ref, Socket socket) {
        synchronized (lock) {
            if (!tcpSockets.containsKey(ref)) {
                tcpSockets.put(ref, new ArrayList());
            }
            List sockets = (List) tcpSockets.get(ref);
            if (!sockets.contains(socket)) {
                sockets.add(socket);
                if (instance != null) {
                    instance.protect(socket);
                }
            }
        }
    }

    /**
     * Excludes apps from the tunnel using three sources. The first is used only when the server
     * config is ready: the launchable apps when game boost is on and the selected server is a game
     * server, otherwise the saved bypass list. The second is the BypassManager list. The third is
     * the remote white-list config. Packages from the second and third sources are skipped when
     * empty, already excluded, or in the custom bypass set. Packages that are not installed are
     * ignored.
     */
    private void addDisallowedApps(VpnService.Builder builder) {
        Set bypassVpnPackages;
        if (ServerConfig.isConnectionReady()) {
            if (GameBoosterHelper.getInstance().isGameBoosterEnabled() && GameBoosterHelper.getInstance().isGameServer(VpnAgent.getInstance(getApplicationContext()).getSelectedServer())) {
                bypassVpnPackages = GameBoosterHelper.getInstance().getLaunchableAppPackages(getApplicationContext());
            } else {
                bypassVpnPackages = VpnSettings.getBypassVpnPackages(this);
            }
            Iterator iterator = bypassVpnPackages.iterator();
            while (iterator.hasNext()) {
                String packageName = (String) iterator.next();
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore packages that do not exist.
                }
            }
        } else {
            // An empty set keeps the contains checks below valid when the first source is not
            // used.
            bypassVpnPackages = new HashSet();
        }

        Set customBypassPackages = VpnSettings.getBypassCustomPackages(this);
        // Tracks packages already excluded by the later sources, so one package is never added
        // twice between the BypassManager list and the white list.
        Set sets = new HashSet();
        List packages = BypassManager.getInstance().getBypassPackages();
        if (packages != null && !packages.isEmpty()) {
            Iterator it = packages.iterator();
            while (it.hasNext()) {
                String packageName = (String) it.next();
                if (!TextUtils.isEmpty(packageName)
                        && !bypassVpnPackages.contains(packageName) && !sets.contains(packageName)
                        && !customBypassPackages.contains(packageName)) {
                    sets.add(packageName);
                    try {
                        builder.addDisallowedApplication(packageName);
                    } catch (PackageManager.NameNotFoundException e) {
                        // Ignore packages that do not exist.
                    }
                }
            }
        }
        JSONObject whiteConfig = RemoteConfigManager.getInstance().getOnlineJsonOnly("vpn_white_list_config");
        if (whiteConfig != null && VpnSettings.isVpnWhiteListEnabled(ACVpnService.this)) {
            // Applies only while the visible connect count is at most applied_times (default 0).
            // Example: with applied_times 3, counts 0 to 3 apply the list and 4 skips it.
            boolean enabled = VpnSettings.getVisibleConnectCount(this) <= whiteConfig.optInt("applied_times", 0);
            if (enabled) {
                JSONArray jsonArray = whiteConfig.optJSONArray("pkgs");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String packageName = jsonArray.optString(i);
                        if (!TextUtils.isEmpty(packageName)
                                && !bypassVpnPackages.contains(packageName) && !sets.contains(packageName)
                                && !customBypassPackages.contains(packageName)) {
                            sets.add(packageName);
                            try {
                                builder.addDisallowedApplication(packageName);
                            } catch (PackageManager.NameNotFoundException e) {
                                // Ignore packages that do not exist.
                            }
                        }
                    }
                }
            }
        }
    }

    public static ACVpnService getInstance() {
        return instance;
    }

    /**
     * Speed mode turns bytes into bits and uses base 1000; otherwise base 1024. Values below the
     * base are printed raw, e.g. 500 gives "500 B". Example: 1536 bytes gives exp = floor(ln 1536
     * / ln 1024) = 1, so prefix "K" and "1.5 KB". Speed mode with 1500 bytes gives 12000 bits, exp
     * 1 and "12.0 kbit".
     */
    private String formatByteCount(long bytes, boolean speed) {
        if (speed) bytes *= 8;
        int unit = speed ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + (speed ? " bit" : " B");
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (speed ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
        if (speed) {
            return String.format(Locale.getDefault(), "%.1f %sbit",
                    bytes / Math.pow(unit, exp), pre);
        } else {
            return String.format(Locale.getDefault(), "%.1f %sB",
                    bytes / Math.pow(unit, exp), pre);
        }
    }

    /**
     * Class-level lock, the same monitor as disconnect, isConnecting and setInstance.
     */
    public static synchronized boolean isConnected() {
        return instance != null && connected;
    }

    /**
     * Reports false when no service object exists, whatever the stored flag says.
     */
    public static synchronized boolean isConnecting() {
        if (instance == null) {
            return false;
        }

        return connecting;
    }

    public static boolean isActive() {
        return false;
    }

    /**
     * Synchronized on the class, so it cannot interleave with isConnected, isConnecting or
     * disconnect.
     */
    private static synchronized void setInstance(ACVpnService s) {
        instance = s;
    }

    /**
     * Shows the status-0 notification only if a start command was received and disconnect(false)
     * has not cleared it since; used one second after revoke.
     */
    private void stopIfStarted() {
        if (serviceStarted) {
            VpnNotificationHelper.showStatusNotification(getApplicationContext(), 0);
        }
    }

    /**
     * Records c as the service class used by VpnNotificationHelper.
     */
    public static void closeProxyClass(Class c) {
        VpnNotificationHelper.setServiceClass(c);
    }

    /**
     * Null-safe accessor, so the connectivity receiver can ask without checking the service
     * itself.
     */
    static OpenVpnProxy getOpenVpnProxy(ACVpnService service) {
        return service == null ? null : service.openVpnProxy;
    }

    /**
     * Returns the context stored in VpnUserState, not this service's context.
     */
    public static Context getAppContext() {
        return VpnUserState.appContext;
    }

    /** The protocol of the current start command. */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Makes sure the file exists, creating missing parent folders, then overwrites it with the
     * string's bytes in the platform default charset, because FileOutputStream opens without
     * append. It returns silently after printing the error if the file cannot be created or
     * opened.
     */
    public static void writeLogFifo(final String cacheDir, final String logcatString) {
        final String filename = cacheDir + "/log_file_enable_fifo";
        File fifo = new File(cacheDir, "log_file_enable_fifo");

        if (!fifo.exists()) {
            try {
                File parent = fifo.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                fifo.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(filename);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        BufferedOutputStream list = new BufferedOutputStream(os);

        byte[] bt = logcatString.getBytes();

        try {
            list.write(bt, 0, bt.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            list.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            list.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * One second later, on the main thread, it reads the plain "log_file" in cacheDir and sends it
     * on a new thread. This happens only when no diagnose send is running, a user with an id above
     * 0 exists and SSR log upload is enabled. An empty file is not sent, and read errors are
     * printed.
     */
    public static void uploadLogFile(final String cacheDir) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!DiagnoseEventSendTask.isSending() && VpnUserState.userInfo != null && VpnUserState.userInfo.userId > 0 && ServerConfig.isSsrELogEnabled()) {
                    File cacheFile = new File(cacheDir, "log_file");
                    try {
                        String logcatString = EncryptedFileUtils.readPlainFileToString(cacheFile.getPath(), "utf-8");
                        if (!TextUtils.isEmpty(logcatString)) {
                            DiagnoseEventSendTask sendTask = new DiagnoseEventSendTask(VpnUserState.appContext, logcatString, new DiagnoseEventSendTask.Callback() {
                                @Override
                                public void onDone() {
                                }
                            });
                            new Thread(sendTask).start();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }, 1 * 1000);
    }

    /**
     * Handles the statuses that handleStatus routes here (12 and 13 for SSR/ISSR, 14 and 15 sent
     * as WireGuard). Status 12 or 14 clears connecting and starts both connection timers. Any
     * other status resets them and stops the slow timer, and status 9 sets connecting.
     */
    private void broadcastStatus(String protocol, int status) {
        if (Logger.verboseLogging) {
            Logger.error("auto_disconnect", "");
        }
        if (status == 12 || status == 14) {
            updateNativeConnecting(false);
            connectedTime = System.currentTimeMillis();
            timerStage = 0;
            connectStartTime = System.currentTimeMillis();
        } else {
            connectedTime = 0;
            connectStartTime = 0;
            stopSlowTimer();
            if (status == 9) {
                updateNativeConnecting(true);
            }
        }
        updateForeground(status, false);
        // Native connected becomes true only for 12 with ssr or issr, or 14 with wg; other
        // protocols leave it unchanged.
        if (TextUtils.equals(protocol, "ssr") || TextUtils.equals(protocol, "issr")) {
            updateNativeConnected(status == 12);
        } else if (TextUtils.equals(protocol, "wg")) {
            updateNativeConnected(status == 14);
        }
        // Status 13 runs disconnect(false) before the broadcast, which stops every engine and
        // clears serviceStarted.
        if (status == 13) {
            ACVpnService.disconnect(false);
        }

        // The protocol extra is attached only for ssr, issr or wg.
        Intent broadcast = new Intent(VpnActionKeys.getBroadcastStatusAction(this));
        broadcast.putExtra("status", status);
        if (TextUtils.equals(protocol, "ssr")) {
            broadcast.putExtra("protocol", "ssr");
        } else if (TextUtils.equals(protocol, "issr")) {
            broadcast.putExtra("protocol", "issr");
        } else if (TextUtils.equals(protocol, "wg")) {
            broadcast.putExtra("protocol", "wg");
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onTrafficUpdate(long in, long out, long diffIn, long diffOut) {
        if (ACVpnService.connected && connectStartTime != 0) {
            long now = System.currentTimeMillis();
            if (now - connectStartTime > 60000) {
                VpnHelper.reportNetworkFlow(ACVpnService.this, in);
                connectStartTime = 0;
            }
        }

        if (ACVpnService.connected && connectedTime != 0) {
            long now = System.currentTimeMillis();
            long period;
            // Stage periods: 30 s, then 60 s, then 120 s, then the remote interval. Example:
            // connected at t, the broadcasts fire on the first samples after t+30 s, then 60 s
            // later, then 120 s later, then every adIntervalMillis.
            switch (timerStage) {
                case 0:
                    period = 30000;
                    break;
                case 1:
                    period = 60000;
                    break;
                case 2:
                    period = 120000;
                    break;
                default:
                    if (!adConfigLoaded) {
                        adConfigLoaded = true;
                        // If no config is found, the defaults stay in place: 240000 ms and no
                        // daily cap.
                        JSONObject timerJson = RemoteConfigManager.getInstance().getOnlineJsonOrOffline("vpn_timer_config");
                        if (timerJson != null) {
                            boolean enable = timerJson.optBoolean("ad_load_timer_enable");
                            if (enable) {
                                // The interval is configured in seconds and floored at 240000 ms.
                                // Example: 300 gives 300000 ms, while 60 still gives 240000 ms.
                                long interval = Math.max(240000L, timerJson.optInt("ad_load_timer_interval")
                                        * 1000L);
                                adIntervalMillis = interval;
                                adDailyLimit = timerJson.optInt("ad_load_timer_daily_limit");
                            } else {
                                adIntervalMillis = 0;
                            }
                        }
                    }

                    if (adDailyLimit == 0) {
                        period = adIntervalMillis;
                    } else {
                        if (adIntervalMillis != 0) {
                            // Whole days since the epoch in UTC. A new day resets the stored count
                            // to 0 before checking the cap.
                            long currentDay = TimeUnit.MILLISECONDS.toDays(now);
                            if (VpnSettings.openStore(this).decodeLong("vpn_timer_last_day") != currentDay) {
                                VpnSettings.openStore(this).encode("vpn_timer_last_day", currentDay);
                                VpnSettings.openStore(this).encode("vpn_timer_last_day_count", 0);
                                period = adIntervalMillis;
                            } else {
                                if (VpnSettings.openStore(this).decodeInt("vpn_timer_last_day_count") < adDailyLimit) {
                                    period = adIntervalMillis;
                                } else {
                                    // Cap reached: period 0 means no broadcast until the day
                                    // changes. Example: with a limit of 5 and a count of 5, stage
                                    // 3 stays silent.
                                    period = 0;
                                }
                            }
                        } else {
                            period = 0;
                        }
                    }
                    break;
            }
            // A period of 0 never fires, and connectedTime is not moved.
            if (period > 0 && now - connectedTime > period) {
                if (timerStage < 3) {
                    timerStage++;
                }
                Intent timerTaskIntent = new Intent(VpnActionKeys.getTimerTaskAction(this));
                sendBroadcast(timerTaskIntent);
                connectedTime = now;
                // Every firing adds to the stored daily count, including those in stages 0 to 2.
                int ad_load_timer_day_count = VpnSettings.openStore(this).decodeInt("vpn_timer_last_day_count");
                ad_load_timer_day_count += 1;
                VpnSettings.openStore(this).encode("vpn_timer_last_day_count", ad_load_timer_day_count);
            }
        }
        if (ACVpnService.connected) {
            // Half of each delta is shown as the per-second rate for both directions.
            String mByteCount = String.format("\u2193%s/s \u2191%s/s", formatByteCount(diffIn / 2, false), formatByteCount(diffOut / 2, false));
            Logger.error("", "updateByteCount speed =" + mByteCount + " ,  mSlowTime =" + mSlowTime);
            // Below 40960 bytes inbound, a slow count starts if none is running; at or above it,
            // the count is stopped and reset.
            if (diffIn < 40960 && mSlowTime <= 0) {
                startSlowTimer();
            } else if (diffIn >= 40960) {
                if (mSlowTime > 60) {
                    Logger.error("", "update Notification UI");
                }
                stopSlowTimer();
            }
            // Once the count has reached 60 and speed stays low, the speed notification is no
            // longer refreshed, so the slow notification stays visible.
            if (mSlowTime < 60) {
                VpnNotificationHelper.showStatusNotification(ACVpnService.this, 8, mByteCount);
            } else if (diffIn >= 40960) {
                VpnNotificationHelper.showStatusNotification(ACVpnService.this, 8, mByteCount);
            }
        }
    }

    /**
     * Only forgets the bookkeeping for ref; the sockets already protected are not affected.
     */
    public static void unregisterSockets(Object ref) {
        synchronized (lock) {
            udpSockets.remove(ref);
            tcpSockets.remove(ref);
        }
    }

    /**
     * Clears native connected first, then, under this object's monitor, stops each engine that
     * exists. IPsec is stopped by giving it a null next server. The engines stay in their fields
     * for reuse by the next start. logoff is only logged.
     */
    public void stopVpn(boolean logoff) {
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "close:" + logoff);
        }
        updateNativeConnected(false);

        synchronized (this) {
            //Clean up
            if (strongSwanProxy != null)
                strongSwanProxy.setNextServer(null, "", "");

            if (ssrProxy != null) {
                ssrProxy.stopVpn();
            }

            if (openVpnProxy != null) {
                openVpnProxy.close(false, true);
            }

            if (wireGuardTunnel != null) {
                wireGuardTunnel.stop();
            }
        }
    }

    /**
     * Every builder gets the app name as session and the app exclusions from addDisallowedApps.
     */
    public VpnService.Builder createVpnBuilder() {
        VpnService.Builder builder = new VpnService.Builder();
        builder.setSession(getString(Strings.app_name));
        builder.setConfigureIntent(configureIntent);
        addDisallowedApps(builder);
        return builder;
    }

    /**
     * Creates the tunnel once and reuses it for later WireGuard starts.
     */
    public WireGuardTunnel createWireGuardTunnel() {
        if (wireGuardTunnel == null) {
            wireGuardTunnel = new WireGuardTunnel(this);
        }
        return wireGuardTunnel;
    }

    /**
     * True only if a connect timestamp was saved and it is at most 60 s old. Example: saved 45 s
     * ago is true, 61 s ago is false, never saved (0) is false. Each protocol branch stops the
     * service when this is false.
     */
    public boolean isWithinConnectWindow() {
        long last = VpnSettings.getConnectTimeStamp(ACVpnService.this);
        return last != 0 && System.currentTimeMillis() - last <= 60000;
    }

    /**
     * Returns the local binder only for the app's bind action; any other action gets VpnService's
     * own handling.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (Logger.verboseLogging) {
            Logger.warn("auto_disconnect", "onBind");
        }
        if (action != null && action.equals(VpnActionKeys.getBindServiceAction(this))) {
            return binder;
        } else {
            return super.onBind(intent);
        }
    }

    /**
     * The Handler is bound to the thread running onCreate and is later handed to the OpenVPN
     * engine. The connectivity receiver and traffic listener registered here are removed in
     * onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        TrafficMonitor.addListener(this);
        setInstance(this);
        binder = new ServiceBinder();
        handler = new Handler();
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        BroadcastUtil.register(this, connectivityReceiver, connFilter);
        cleanupTasks.add(VpnAgent.getInstance(this));
        cleanupTasks.add(VpnSpeedMonitor.getInstance(this));
    }

    /**
     * connectionActive is cleared before stopVpn, and instance is cleared afterwards, so static
     * socket helpers stop protecting once the service is gone.
     */
    @Override
    public void onDestroy() {
        if (Logger.verboseLogging) {
            Logger.warn("auto_disconnect", "onDestroy");
        }
        BroadcastUtil.unregister(this, connectivityReceiver);
        TrafficMonitor.removeListener(this);
        connectionActive = false;
        stopVpn(false);
        stopSlowTimer();
        if (ssrProxy != null)
            ssrProxy.onDestroy();
        setInstance(null);
        cleanupTasks.clear();
        super.onDestroy();
    }

    /**
     * Cleanup tasks are refreshed first, then all engines stop with logoff set. The SSR engine
     * also gets onRevoke when the current protocol is ssr or issr, and one second later the
     * status-0 notification is shown if the service was started.
     */
    @Override
    public void onRevoke() {
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "onRevoke");
        }
        for (Refreshable task : cleanupTasks) {
            task.refresh();
        }
        connectionActive = false;
        stopVpn(true);
        if (TextUtils.equals(this.protocol, "ssr") || TextUtils.equals(this.protocol, "issr")) {
            if (ssrProxy != null) {
                ssrProxy.onRevoke();
            }
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                stopIfStarted();
            }
        }, 1000L);
    }

    /**
     * A null intent or missing protocol or port stops the service with START_NOT_STICKY. Each
     * protocol branch creates its engine if needed, checks the connect window, marks the
     * connection active and connecting, then starts the engine and shows status 2. If the engine
     * cannot be created, VpnAgent is switched to another protocol and status 0 is reported under
     * the failed protocol. Unknown protocols stop the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            updateNativeConnecting(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        serviceStarted = true;
        boolean forceForeground = intent.getBooleanExtra("foreground_service", false);
        if (Logger.verboseLogging) {
            Logger.warn("auto_disconnect", "onStartCommand");
        }
        protocol = intent.getStringExtra("protocol");
        Port port = (Port) intent.getSerializableExtra("connect_port");
        if (TextUtils.isEmpty(protocol) || port == null) {
            if (VpnHelper.isTurboLite(ACVpnService.this)) {
                StatAgent.onEvent(ACVpnService.this, protocol + "_port_null");
            }
            Logger.debug("", "VPN entrance>>>receive port null, return false");
            updateNativeConnecting(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        Logger.debug("", "VPN entrance>>>receive port: " + port.mainInfo());
        if (TextUtils.equals(protocol, "ipsec")) {
            try {
                if (strongSwanProxy == null) {
                    // The engine is built through its constructor taking this service; a result
                    // that is not a StrongSwanProxy leaves the field null and takes the fallback
                    // below.
                    Object o = CharonVpnServiceProxy.class.getConstructor(ACVpnService.class).newInstance(this);
                    if (o instanceof StrongSwanProxy) {
                        strongSwanProxy = (StrongSwanProxy) o;
                    }
                }
                if (strongSwanProxy == null) {
                    updateNativeConnecting(false);
                    // IPsec failure falls back to OpenVPN; OpenVPN and SSR failures fall back to
                    // IPsec.
                    VpnAgent.getInstance(this).switchToOv();
                    handleStatus("ipsec", 0);
                    return START_NOT_STICKY;
                }
            } catch (Throwable e) {
                updateNativeConnecting(false);
                VpnAgent.getInstance(this).switchToOv();
                handleStatus("ipsec", 0);
                return START_NOT_STICKY;
            }
            if (!isWithinConnectWindow()) {
                updateNativeConnecting(false);
                stopSelf();
                return START_NOT_STICKY;
            }
            connectionActive = true;
            updateNativeConnecting(true);
            String serverIp = intent.getStringExtra("server_ike");
            String backup = intent.getStringExtra("server_esp");
            strongSwanProxy.setNextServer(port, serverIp, backup);
            updateForeground(2, forceForeground);
            return START_STICKY_COMPATIBILITY;
        } else if (TextUtils.equals(protocol, "ov")) {
            try {
                if (openVpnProxy == null) {
                    // The OpenVPN engine is loaded by class name, so a missing or failing class
                    // lands in the catch below.
                    Class<?> ovCls = Class.forName("co.mellevel.lib.openvpn.OpenVpnServiceProxy");
                    Constructor<?> c = ovCls.getConstructor(ACVpnService.class, Handler.class);
                    openVpnProxy = (OpenVpnProxy) c.newInstance(this, handler);
                }
            } catch (Throwable e) {
                updateNativeConnecting(false);
                VpnAgent.getInstance(this).switchToIpsec();
                handleStatus("ov", 0);
                return START_NOT_STICKY;
            }
            if (!isWithinConnectWindow()) {
                updateNativeConnecting(false);
                stopSelf();
                return START_NOT_STICKY;
            }
            connectionActive = true;
            updateNativeConnecting(true);
            openVpnProxy.startOpenVpn(port);
            updateForeground(2, forceForeground);
            return START_STICKY_COMPATIBILITY;
        } else if (TextUtils.equals(protocol, "ssr") || TextUtils.equals(protocol, "issr")) {
            // The fifo file is created before the SSR engine starts; a failure is only printed and
            // the start goes on.
            File cacheFile = new File(getApplication().getCacheDir().getAbsolutePath(), "log_file_enable_fifo");
            if (!cacheFile.exists()) {
                try {
                    File parent = cacheFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    cacheFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (ssrProxy == null) {
                    Object o = SSRVpnServiceProxy.class.getConstructor().newInstance();
                    if (o instanceof SSRProxy) {
                        ssrProxy = (SSRProxy) o;
                    }
                }
                if (ssrProxy == null) {
                    updateNativeConnecting(false);
                    VpnAgent.getInstance(this).switchToIpsec();
                    handleStatus(protocol, 0);
                    return START_NOT_STICKY;
                }
            } catch (Throwable e) {
                updateNativeConnecting(false);
                VpnAgent.getInstance(this).switchToIpsec();
                handleStatus(protocol, 0);
                return START_NOT_STICKY;
            }
            // The engine is initialised before the connect-window check, so it is set up even when
            // the start is then abandoned.
            ssrProxy.init2(getApplication(), this);
            if (!isWithinConnectWindow()) {
                updateNativeConnecting(false);
                stopSelf();
                return START_NOT_STICKY;
            }
            connectionActive = true;
            updateNativeConnecting(true);
            // The node comes from AutoSwitchConfig, chosen by VIP state and by whether the
            // protocol is issr; the port's host and port override its address.
            SSRNodeInfo config = SSRNodeInfo.copy(AutoSwitchConfig.getNodeInfo(VpnUserState.isVipActive(), TextUtils.equals(protocol, "issr")));
            int mainPort = port.port;
            // A port of 0 or less falls back to 8080.
            if (mainPort <= 0) {
                mainPort = 8080;
            }
            config.port = mainPort;
            config.serverIp = port.host;
            int aclEnable = VpnSettings.getSsrAclEnable(getApplicationContext());
            int hasAclFile = VpnSettings.getHasAclFile(getApplicationContext());
            // Routing rules are used only when the saved ACL flag and the ACL-file flag are both 1
            // and the server config enables ACL.
            config.use_route = aclEnable == 1 && hasAclFile == 1 && ServerConfig.isSsrAclEnabled();

            // With no password, the service stops without calling the engine.
            if (TextUtils.isEmpty(config.password)) {
                updateNativeConnecting(false);
                stopSelf();
                return START_NOT_STICKY;
            }
            int response = ssrProxy.onStartCommand(intent, flags, startId, config);
            updateForeground(2, forceForeground);

            Logger.debug("api-conn", "", config.toString());
            // The SSR branch returns the engine's own start result instead of a fixed value.
            return response;
        } else if (TextUtils.equals(protocol, "wg")) {
            // The tunnel is created before the window check; tunnel.start comes after the
            // foreground update.
            WireGuardTunnel tunnel = createWireGuardTunnel();
            if (!isWithinConnectWindow()) {
                updateNativeConnecting(false);
                stopSelf();
                return START_NOT_STICKY;
            }
            connectionActive = true;
            updateNativeConnecting(true);
            updateForeground(2, forceForeground);
            tunnel.start(port);
            return START_STICKY_COMPATIBILITY;
        }
        updateNativeConnecting(false);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public boolean protect(int socket) {
        // Logs each descriptor excluded from the tunnel before delegating to VpnService.
        Logger.info("", "Protecting fd out of VPN %d", socket);
        return super.protect(socket);
    }

    /**
     * Reports from a protocol other than the current one are dropped. Otherwise connecting is
     * cleared and the error code goes out as the status, with the message and protocol. The
     * connected flag and the notification are not changed.
     */
    public void broadcastError(String protocol, int error, String message) {
        //Dismiss error with old protocol
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "onError");
        }
        if (!TextUtils.equals(this.protocol, protocol)) {
            return;
        }
        Logger.warn("", "%d error %s", error, message);
        updateNativeConnecting(false);

        Intent broadcast = new Intent(VpnActionKeys.getBroadcastStatusAction(this));
        broadcast.putExtra("status", error);
        broadcast.putExtra("error", message);
        broadcast.putExtra("protocol", protocol);
        sendBroadcast(broadcast);
    }

    /**
     * Applies the protocol filter, then routes the status. 12 and 13 go to broadcastStatus. 8 is
     * ignored for ssr, issr and wg. 14 and 15 go to broadcastStatus as wg. Everything else, mainly
     * IPsec and OpenVPN, is handled here, with 8 meaning connected.
     */
    public void handleStatus(String protocol, int status) {
        // Report the status under issr while issr is the current protocol
        if ("issr".equals(this.protocol) && "ssr".equals(protocol)) {
            protocol = "issr";
        }
        if (Logger.verboseLogging) {
            Logger.warnWithThrowable("auto_disconnect", new Exception(), "onStatus:" + status + "" + protocol);
        }
        if (!TextUtils.equals(this.protocol, protocol)) {
            Logger.debug("protocol_retry_project", "mProtocol:%s, protocol:%s", this.protocol, protocol);
            return;
        }
        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("protocol_retry_project", "Current protocol:%s     Current status %d", this.protocol, status);
            Logger.info("", "Current status %d", status);
        }
        if (status == 13 || status == 12) {
            broadcastStatus(protocol, status);
            return;
        } else if (status == 8 && (TextUtils.equals(protocol, "ssr") || TextUtils.equals(protocol, "issr"))) {
            return;
        } else if (status == 15 || status == 14) {
            broadcastStatus("wg", status);
            return;
        } else if (status == 8 && TextUtils.equals(protocol, "wg")) {
            return;
        }
        // Same timer handling as broadcastStatus, but keyed on status 8.
        if (status == 8) {
            updateNativeConnecting(false);
            connectedTime = System.currentTimeMillis();
            timerStage = 0;
            connectStartTime = System.currentTimeMillis();
        } else {
            connectedTime = 0;
            connectStartTime = 0;
            if (status == 9) {
                updateNativeConnecting(true);
            }
        }
        updateForeground(status, false);
        updateNativeConnected(status == 8);
        Intent broadcast = new Intent(VpnActionKeys.getBroadcastStatusAction(this));
        broadcast.putExtra("status", status);
        broadcast.putExtra("protocol", protocol);
        sendBroadcast(broadcast);
        Logger.debug("protocol_retry_project", "sendBroadcast");

        // Status 0 stops all engines through stopVpn when the current protocol is ov; for other
        // protocols it only clears the IPsec next server if that engine exists. It then stops the
        // slow timer.
        if (status == 0) {
            if (TextUtils.equals(protocol, "ov")) {
                stopVpn(false);
            } else if (strongSwanProxy != null) {
                strongSwanProxy.setNextServer(null, "", "");
            }
            stopSlowTimer();
        }
    }
}
