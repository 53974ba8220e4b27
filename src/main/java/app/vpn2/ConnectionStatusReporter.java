/*
 * Low-priority runnable that gathers network diagnostics and logs them as a "vpn_connect_status"
 * StatAgent event. The Builder collects the source tag, the candidate hosts and the DNS flag. run
 * picks up to four shuffled hosts, optionally counts their DNS addresses, and probes each one over
 * HTTPS plus the bypass proxy. It reports the results with the source, VPN state, SIM region and
 * network type. The static lastStartTime and running flag are shared by all instances, so isBusy
 * can tell whether a report is pending or in progress.
 */
package app.vpn2;

import android.content.Context;
import android.text.TextUtils;

import app.api2.RewardApi;
import app.util.DeviceInfo;
import app.vpn.UrlEngine;
import app.http.HttpClientFactory;
import app.api3.JsonConverterFactory;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.Prioritized;

import java.net.InetAddress;
import java.util.Collections;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

class ConnectionStatusReporter implements Runnable, Prioritized {
    /**
     * Set when a reporter is built and reset to 0 when its run starts, so isBusy can cover the gap
     * before a queued reporter runs.
     */
    private static AtomicLong lastStartTime = new AtomicLong(0);
    /**
     * True only while some run is executing. The finally block in run clears it even if a step
     * throws.
     */
    private static volatile boolean running;
    private boolean checkDns;
    private String source;
    private List<String> hosts;
    private Context context;

    private ConnectionStatusReporter(Context context, String source, List<String> hosts, boolean checkDns) {
        lastStartTime.set(System.currentTimeMillis());
        this.context = context;
        this.source = source;
        this.hosts = hosts;
        this.checkDns = checkDns;
    }

    /**
     * Returns "host:count" pairs joined by commas, where count is the number of addresses the name
     * resolved to, or 0 on any failure; for example, "a.com:2,b.com:0". Null or empty input gives
     * null, so the trailing-comma trim only runs when at least one pair was written.
     */
    private String dnsSummary(List<String> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        for (String host : hosts) {
            try {
                result.append(host);
                result.append(":");

                InetAddress[] resolveAddresses = InetAddress.getAllByName(host);
                if (resolveAddresses == null) {
                    result.append("0");
                } else {
                    result.append(resolveAddresses.length);
                }
                result.append(",");
            } catch (Exception e) {
                result.append("0");
                result.append(",");
            }
        }

        return result.substring(0, result.length() - 1);
    }

    private String reachabilitySummary(List<String> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return null;
        }

        ApiProxy proxy = UrlEngine.getBypassVpnProxy(context, "", 0);
        // The bypass proxy address is probed too; it goes on a copy, so the caller's list (a view
        // of the monitor's sites) does not grow with every report.
        hosts = new ArrayList<>(hosts);
        hosts.add(proxy.getProxy());

        // Every probe uses one client built with the bypass proxy's certificate and 5-second
        // connect, read and write timeouts.
        OkHttpClient client = HttpClientFactory.createClient(context, proxy.getCert()).newBuilder().connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).writeTimeout(5, TimeUnit.SECONDS).build();

        StringBuilder result = new StringBuilder();

        for (String host : hosts) {
            if (!host.startsWith("http")) {
                String url = host;
                if (host.startsWith("www")) {
                    url = "https://" + host;
                } else {
                    url = "https://www." + host;
                }

                result.append(host);
                result.append(":");
                // The entry is the HTTP status code of whatever response comes back, or 0 when the
                // request throws.
                try {
                    RewardApi rewardApi = new Retrofit.Builder().client(client)
                            .addConverterFactory(new JsonConverterFactory())
                            .baseUrl(url).build().create(RewardApi.class);
                    Response<?> res = rewardApi.fetchUrl(url).execute();
                    result.append(res.code());
                    result.append(",");
                } catch (Exception e) {
                    result.append("0");
                    result.append(",");
                }
            } else {
                result.append(host.replace("https://", ""));
                result.append(":");
                try {
                    RewardApi rewardApi = new Retrofit.Builder().client(client)
                            .addConverterFactory(new JsonConverterFactory())
                            .baseUrl(host).build().create(RewardApi.class);
                    Response<?> res = rewardApi.fetchUrl(host).execute();
                    result.append(res.code());
                    result.append(",");
                } catch (Exception e) {
                    result.append("0");
                    result.append(",");
                }
            }
        }

        // The copied list always holds at least the proxy entry, so there is always a trailing
        // comma to trim.
        return result.substring(0, result.length() - 1);
    }

    private List<String> pickHosts() {
        if (hosts == null || hosts.isEmpty()) {
            return null;
        }

        // Shuffles the builder's list in place, so its owner sees the order change. The returned
        // subList is a view of at most four entries.
        Collections.shuffle(hosts);
        return hosts.subList(0, Math.min(4, hosts.size()));
    }

    public static boolean isBusy() {
        // Busy while a run is executing, or for 10,000 ms after a reporter has been built whose
        // run has not started yet.
        return running || System.currentTimeMillis() - lastStartTime.get() < 10 * 1000;
    }

    @Override
    public int getPriority() {
        return Priority.LOW.ordinal();
    }

    @Override
    public void run() {
        // Zeroing the start time hands busy-tracking over to the running flag.
        lastStartTime.set(0);
        running = true;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("source", source);
            // vpn_status is 3 while the VPN service runs and 1 otherwise.
            int vpnStatus = (VpnAgent.getInstance(context).isServiceRunning()) ? 3 : 1;
            map.put("vpn_status", String.valueOf(vpnStatus));
            map.put("sim_country", DeviceInfo.getRegion(context));
            map.put("net_type", DeviceInfo.getNetworkInfo(context));

            List<String> reportHosts = pickHosts();
            // Added only when checkDns is set and the summary is non-empty, which a null or empty
            // host list never gives. The summary is computed once for the test and again for the
            // value.
            if (checkDns && !TextUtils.isEmpty(dnsSummary(reportHosts))) {
                map.put("dns", dnsSummary(reportHosts));
            }

            // The reachability probe also tries the bypass proxy, on its own copy of the hosts.
            String reachable = reachabilitySummary(reportHosts);
            if (!TextUtils.isEmpty(reachable)) {
                map.put("website_reachable", reachable);
            }

            // The event is sent even when both dns and website_reachable are absent.
            StatAgent.onEvent(context, "vpn_connect_status", map);
        } finally {
            running = false;
        }
    }


    /**
     * Fluent builder that stores the application context rather than the one passed in. Fields
     * that are never set stay null or false.
     */
    static class Builder {
        private boolean checkDns;
        private String source;
        private List<String> hosts;
        private Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        Builder setSource(String source) {
            this.source = source;
            return this;
        }

        Builder setHosts(List<String> hosts) {
            this.hosts = hosts;
            return this;
        }

        Builder setCheckDns(boolean checkDns) {
            this.checkDns = checkDns;
            return this;
        }

        ConnectionStatusReporter build() {
            return new ConnectionStatusReporter(context, source, hosts, checkDns);
        }
    }
}
