/*
 * Measures download throughput during each VPN connection, keeps running averages and the five
 * highest five-second peaks, and reports them as vpn_speed_check events. A lazily created
 * singleton registers a TrafficMonitor listener that samples speed and a VpnAgent listener that
 * switches sampling on and off and sends the final figures. Per-minute snapshots in VpnSettings
 * let the next launch report a connection that never got its final report. Separately, statistic
 * events named in the remote network_diag config trigger ConnectionStatusReporter runs, throttled
 * per event name.
 */
package app.vpn2;

import app.config.RemoteConfigManager;
import diag.EventDiagListener;
import app.util.DeviceInfo;
import app.vpn.TrafficMonitor;
import app.vpn.VpnSettings;
import vpn.Refreshable;
import vpn.VpnListener;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import com.mellevel.spkv.SpKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Monitor VPN speed and report statistics
 */
public class VpnSpeedMonitor implements Refreshable {
    private Context appContext;
    /**
     * Event name to delay in seconds, from the events object of the remote config; only names
     * present here trigger a diagnostic report.
     */
    private Map eventThresholds = new HashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Minimum gap between two diagnostic reports of the same source, in milliseconds; set by
     * loadConfig, with 180000 when the config gives none.
     */
    private long eventIntervalMs;

    /**
     * Source name to the time its last diagnostic report was handed to the executor.
     */
    private Map lastEventTime = new HashMap<>();
    /**
     * Hosts passed to each ConnectionStatusReporter, shuffled once at load.
     */
    private List sites = new ArrayList<>();
    private boolean dnsTest;
    /**
     * sampleCount and totalSpeedSum cover the whole connection and give the average that is
     * persisted each minute and reported on server selection.
     */
    private int sampleCount;
    private long totalSpeedSum;
    /**
     * peakCount and sumPeakSpeed cover only the current ten-minute window and are cleared together
     * with sessionTopSpeeds.
     */
    private int peakCount;
    private long sumPeakSpeed;
    private long lastSessionCheck;
    private long lastMinuteCheck;
    private long connectTime;
    private long lastSampleTime;
    /**
     * Five highest sample speeds since the connection's reset, kept in descending order with -1
     * marking an empty slot; sessionTopSpeeds holds the same for the current ten-minute window.
     */
    private int[] topSpeeds = {-1, -1, -1, -1, -1};
    private int[] sessionTopSpeeds = {-1, -1, -1, -1, -1};
    /**
     * Highest per-update speed seen since the last five-second sample; it becomes the sample value
     * and then restarts at zero.
     */
    private int peakSpeed;

    /**
     * enabled turns sampling on; active asks the next enabled traffic update to reset every
     * counter; revoked makes the next final report use the revoke source.
     */
    private volatile boolean enabled;
    private volatile boolean revoked = false;
    private volatile boolean active = false;

    /**
     * Volatile so that the double-checked test in init sees an instance assigned by another
     * thread.
     */
    private static volatile VpnSpeedMonitor instance;

    /**
     * Registers both listeners first, then reports any figures a previous run left in VpnSettings.
     */
    private VpnSpeedMonitor(Context context) {
        appContext = context.getApplicationContext();
        registerSpeedListener();
        registerVpnListener();
        reportLastLaunchStat();
    }

    private void registerSpeedListener() {
        TrafficMonitor.addListener(new TrafficMonitor.TrafficListener() {

            @Override
            public void onTrafficUpdate(long upKbps, long downKbps, long timeDiff, long intervalMs) {
                // While disabled, each update only re-arms the reset, so sampling restarts cleanly
                // once enabled.
                if (!enabled) {
                    active = true;
                    return;
                }

                // The first update after enabling resets the counters and stamps connectTime, and
                // is itself not sampled.
                if (active) {
                    active = false;
                    connectTime = System.currentTimeMillis();
                    lastSessionCheck = connectTime;
                    lastMinuteCheck = connectTime;
                    lastSampleTime = connectTime;
                    sampleCount = 0;
                    totalSpeedSum = 0;
                    peakCount = 0;
                    sumPeakSpeed = 0;
                    peakSpeed = 0;
                    Arrays.fill(topSpeeds, -1);
                    Arrays.fill(sessionTopSpeeds, -1);
                    return;
                }

                // Speed from the third argument: 25600 gives 25600 * 8 / 1024 / 2 = 100.
                int kbps = (int) (timeDiff * 8 / 1024 / 2);
                if (kbps > peakSpeed) {
                    peakSpeed = kbps;
                }

                // At most one sample per five seconds; the window's peak, not its latest value,
                // feeds the averages and both top-five lists.
                if (System.currentTimeMillis() - lastSampleTime >= 5_000) {
                    sampleCount++;
                    totalSpeedSum += peakSpeed;

                    // insert the sample into the descending list of the five highest speeds
                    {
                        int value = -1;
                        for (int i = 0; i < topSpeeds.length; i++) {
                            if (value != -1) {
                                if (value > topSpeeds[i]) {
                                    int next = topSpeeds[i];
                                    topSpeeds[i] = value;
                                    if (next == -1) {
                                        break;
                                    } else {
                                        value = next;
                                    }
                                }
                                continue;
                            }

                            // The first slot the new value beats receives it, and the displaced
                            // value is carried down the list until it lands in an empty slot or
                            // drops off the end; inserting 40 into [50, 30, -1, -1, -1] gives [50,
                            // 40, 30, -1, -1].
                            if (peakSpeed > topSpeeds[i]) {
                                value = topSpeeds[i];
                                topSpeeds[i] = peakSpeed;
                                if (value == -1) {
                                    break;
                                }
                            }
                        }
                    }

                    // The same sample feeds the ten-minute window, with the identical insertion
                    // applied to sessionTopSpeeds.
                    peakCount++;
                    sumPeakSpeed += peakSpeed;
                    {
                        int value = -1;
                        for (int i = 0; i < sessionTopSpeeds.length; i++) {
                            if (value != -1) {
                                if (value > sessionTopSpeeds[i]) {
                                    int next = sessionTopSpeeds[i];
                                    sessionTopSpeeds[i] = value;
                                    if (next == -1) {
                                        break;
                                    } else {
                                        value = next;
                                    }
                                }
                                continue;
                            }

                            if (peakSpeed > sessionTopSpeeds[i]) {
                                value = sessionTopSpeeds[i];
                                sessionTopSpeeds[i] = peakSpeed;
                                if (value == -1) {
                                    break;
                                }
                            }
                        }
                    }
                    peakSpeed = 0;
                    lastSampleTime = System.currentTimeMillis();
                }

                // Every ten minutes the window is reported as session_end, with the mean of its
                // samples as the average and the mean of its top five as the highest speed; it is
                // then cleared even when nothing was reported.
                if (System.currentTimeMillis() - lastSessionCheck > 600000) {
                    if (peakCount > 0) {
                        int peakAvg = (int) (sumPeakSpeed / peakCount);
                        int sum = 0;
                        int count = 0;
                        for (int i : sessionTopSpeeds) {
                            if (i >= 0) {
                                sum += i;
                                count++;
                            }
                        }

                        if (count > 0) {
                            // Only filled slots count: [300, 200, -1, -1, -1] gives 250.
                            int currentAvg = sum / count;
                            reportSpeedStat("session_end", peakAvg, currentAvg, 10 * 60, VpnAgent.getInstance(appContext).getCurrentProtocol());
                        }
                    }
                    Arrays.fill(sessionTopSpeeds, -1);
                    lastSessionCheck = System.currentTimeMillis();
                    sumPeakSpeed = 0;
                    peakCount = 0;
                }

                // Each minute the connection-wide figures are written to VpnSettings so that, if
                // the process ends before onServerSelected clears them, reportLastLaunchStat can
                // send them on the next launch.
                if (System.currentTimeMillis() - lastMinuteCheck > 60000) {
                    lastMinuteCheck = System.currentTimeMillis();
                    if (sampleCount > 0) {
                        int averageSpeed = (int) (totalSpeedSum / sampleCount);
                        VpnSettings.setIntValue(appContext, "average_speed_all", averageSpeed);
                    }

                    int sum = 0;
                    int size = 0;
                    for (int i : topSpeeds) {
                        if (i >= 0) {
                            sum += i;
                            size++;
                        }
                    }
                    if (size > 0) {
                        VpnSettings.setIntValue(appContext, "max_speed_all", sum / size);
                    }

                    int duration = (int) ((System.currentTimeMillis() - connectTime) / 1000);
                    VpnSettings.setIntValue(appContext, "duration_seconds", duration);
                    VpnSettings.setStringValue(appContext, "old_protocol", VpnAgent.getInstance(appContext).getCurrentProtocol());
                }
            }

        });
    }

    /**
     * Returns early while a reporter is busy; the source's time is stamped only when a reporter is
     * actually queued, so a skipped call leaves throttling unchanged.
     */
    private void sendEvent(Context context, String source) {
        if (ConnectionStatusReporter.isBusy()) {
            return;
        }

        ConnectionStatusReporter reporter = new ConnectionStatusReporter.Builder(context)
                .setHosts(sites)
                .setSource(source)
                .setCheckDns(dnsTest)
                .build();

        PriorityExecutor.getInstance().execute(reporter);
        lastEventTime.put(source, System.currentTimeMillis());
    }

    private void registerVpnListener() {
        VpnAgent.getInstance(appContext).addListener(new VpnListener() {

            @Override
            public void onStatusChanged(int i) {

            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public boolean isServerValid(VpnServer vpnServer) {
                return false;
            }

            // Ends a measured connection: when sampling was enabled and samples exist, reports the
            // connection average, the top-five mean and the duration, labelled revoke if refresh
            // was called since and disconnect otherwise.
            @Override
            public void onServerSelected(VpnServer vpnServer) {
                if (enabled) {
                    if (sampleCount > 0) {
                        int averageSpeed = (int) (totalSpeedSum / sampleCount);

                        int sum = 0;
                        int size = 0;
                        for (int i : topSpeeds) {
                            if (i >= 0) {
                                sum += i;
                                size++;
                            }
                        }

                        if (size > 0) {
                            int maxSpeed = sum / size;
                            int duration = (int) ((System.currentTimeMillis() - connectTime) / 1000);

                            if (revoked) {
                                reportSpeedStat("revoke", averageSpeed, maxSpeed, duration, VpnAgent.getInstance(appContext).getCurrentProtocol());
                            } else {
                                reportSpeedStat("disconnect", averageSpeed, maxSpeed, duration, VpnAgent.getInstance(appContext).getCurrentProtocol());
                            }
                        }
                    }
                    // The persisted snapshot is removed whether or not a report was sent, so the
                    // next launch does not report this connection again.
                    VpnSettings.removeKey(appContext, "average_speed_all");
                    VpnSettings.removeKey(appContext, "max_speed_all");
                    VpnSettings.removeKey(appContext, "duration_seconds");
                    VpnSettings.removeKey(appContext, "old_protocol");
                }
                // Sampling stays off until onServerDisconnected, and active makes that next
                // enabled session begin with a reset.
                enabled = false;
                revoked = false;
                active = true;
            }

            // Turns sampling on and requests a reset on the next traffic update.
            @Override
            public void onServerDisconnected(VpnServer vpnServer) {
                enabled = true;
                active = true;
            }

            @Override
            public boolean onCheckResult(int i, String s) {
                return false;
            }

            @Override
            public long measurePing(VpnServer vpnServer) {
                return 0;
            }

            @Override
            public void onConnecting(VpnServer server) {

            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onVpnIntent(Intent intent) {

            }
        });
    }

    /**
     * Returns false while less than eventIntervalMs has passed since this source last sent; a
     * source that has never sent always passes.
     */
    private boolean canReport(String source) {
        if (lastEventTime.containsKey(source)) {
            long lastTime = (Long) lastEventTime.get(source);
            if (System.currentTimeMillis() - lastTime < eventIntervalMs) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reached on the main looper through the diagnostic listener; sources without a configured
     * delay, empty names and vpn_connect_status are ignored.
     */
    private void reportEventIfDue(Context context, String source) {
        if (!eventThresholds.containsKey(source) || TextUtils.isEmpty(source) || TextUtils.equals(source, "vpn_connect_status")) {
            return;
        }

        if (!canReport(source)) {
            return;
        }

        Context context1 = context.getApplicationContext();
        int threshold = (Integer) eventThresholds.get(source);
        // A delay of 5 seconds posts the send 5000 ms later on the main handler; zero or a
        // negative value sends at once.
        if (threshold > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendEvent(context1, source);
                }
            }, threshold * 1000);
        } else {
            sendEvent(context1, source);
        }
    }

    public static VpnSpeedMonitor getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * Reads the network_diag remote config; with no sites or no events it returns before the
     * diagnostic listener is registered, so only speed monitoring runs.
     */
    private void loadConfig() {
        JSONObject jsonObject = RemoteConfigManager.getInstance().getOnlineJsonOnly("network_diag");
        if (jsonObject == null) {
            return;
        }

        JSONArray jsonArray = jsonObject.optJSONArray("sites");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                String url = jsonArray.optString(i);
                if (!TextUtils.isEmpty(url)) {
                    sites.add(url);
                }
            }
        }

        if (sites.isEmpty()) {
            return;
        }
        Collections.shuffle(sites);

        JSONObject events = jsonObject.optJSONObject("events");
        if (events != null) {
            Iterator<String> it = events.keys();
            while (it.hasNext()) {
                String eventName = it.next();
                if (!TextUtils.isEmpty(eventName)) {
                    int seconds = events.optInt(eventName);
                    eventThresholds.put(eventName, seconds);
                }
            }
        }

        if (eventThresholds.isEmpty()) {
            return;
        }

        // The interval is given in minutes, so 5 becomes 300000 ms; a zero, missing or negative
        // value falls back to three minutes.
        eventIntervalMs = jsonObject.optInt("interval") * 60000;
        if (eventIntervalMs <= 0) {
            eventIntervalMs = 180000;
        }

        dnsTest = jsonObject.optBoolean("dns_test");
        // Each diagnostic event is posted to the main handler, so the throttling maps are read and
        // written only on the main thread.
        StatAgent.setEventDiagLisenter(new EventDiagListener() {
            @Override
            public void onEventDiag(final Context context, final String source) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        reportEventIfDue(context, source);
                    }
                });
            }
        });
    }

    /**
     * Double-checked creation under the class lock; loadConfig runs once, right after the instance
     * is assigned.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (VpnSpeedMonitor.class) {
                if (instance == null) {
                    instance = new VpnSpeedMonitor(context);
                    instance.loadConfig();
                }
            }
        }
    }

    /**
     * Sends one vpn_speed_check event; the source label goes under upload_time, the connection id
     * comes from the connect_session entry of the mmkv_stat store, and duration is left out when
     * it is zero or less.
     */
    private void reportSpeedStat(String source, int averageSpeed, int maxSpeed, int duration, String currentProtocol) {
        Map attr = new HashMap();
        attr.put("download_speed", String.valueOf(averageSpeed));
        attr.put("download_speed_highest", String.valueOf(maxSpeed));
        attr.put("upload_time", source);
        String region = DeviceInfo.getRegion(appContext);
        attr.put("sim_country", region);
        String networkInfo = DeviceInfo.getNetworkInfo(appContext);
        attr.put("net_type", networkInfo);
        String sessionId = SpKV.openWithId("mmkv_stat").decodeString("connect_session");
        attr.put("conn_id", sessionId);
        attr.put("protocol", currentProtocol);
        if (duration > 0) {
            attr.put("duration", String.valueOf(duration));
        }
        StatAgent.onEvent(appContext, "vpn_speed_check", attr);
    }

    /**
     * Reports the snapshot left by an earlier run's per-minute writes as next_launch, then deletes
     * it; if either speed or the duration is missing (read as -1), nothing is sent.
     */
    public void reportLastLaunchStat() {
        int maxSpeed = VpnSettings.getIntValueWithDefault(appContext, "max_speed_all", -1);
        int averageSpeed = VpnSettings.getIntValueWithDefault(appContext, "average_speed_all", -1);
        int duration = VpnSettings.getIntValueWithDefault(appContext, "duration_seconds", -1);
        String protocol = VpnSettings.getStringValueWithDefault(appContext, "old_protocol", "none");

        if ((maxSpeed == -1) || (averageSpeed == -1) || duration == -1) {
            return;
        }

        reportSpeedStat("next_launch", averageSpeed, maxSpeed, duration, protocol);

        VpnSettings.removeKey(appContext, "max_speed_all");
        VpnSettings.removeKey(appContext, "average_speed_all");
        VpnSettings.removeKey(appContext, "duration_seconds");
        VpnSettings.removeKey(appContext, "old_protocol");
    }

    /**
     * Marks the current connection so that its final report from onServerSelected is labelled
     * revoke.
     */
    @Override
    public void refresh() {
        revoked = true;
    }
}
