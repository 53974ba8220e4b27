/*
 * Runs a hop-by-hop traceroute by launching the system ping command with a hop limit that rises by
 * one per background task, until a reply comes from the target's address or the limit of 60 is
 * reached. Each trace's hops become JSON and are sent through ReportApiDelegate. Sending is gated
 * by the remote "trace_route_config" entry: an enable flag plus a report_interval in days,
 * compared with stored last-report times. start traces one host, while startTracing traces the
 * configured list and reports once every host has finished; the isPinging and pingStarted flags
 * keep runs from overlapping.
 */
package app.traceroute;

import app.config.RemoteConfigManager;

import app.util.Logger;

import app.vpn.VpnSettings;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.api2.ReportApiDelegate;

import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.traceroute.TraceRouteContainer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnRouting {
    private static final String LOG_KEY = "trace_test_log_key";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile VpnRouting instance = null;

    /**
     * Wall-clock milliseconds of the latest ping process, including process start-up; runPing
     * writes it and doInBackground reads it straight after, and it is shared by every PingTask.
     */
    private float elapsedTime;
    /**
     * Hop limit each trace starts from; every PingTask chain keeps its own count and raises it by
     * one per hop.
     */
    private int ttl = 1;

    /**
     * Raw list of host strings filled by loadTraceList and emptied at the start of each
     * startTracing run.
     */
    private List traceList = new ArrayList();
    /**
     * One result object per traced host; cleared at the start of each list run and sent as a whole
     * by report.
     */
    private final JSONArray resultArray = new JSONArray();
    /**
     * Result of the latest single-host trace from start, sent by reportConnectResult.
     */
    private JSONObject resultObject = null;
    /**
     * Blocks a second list run; cleared when the list is empty or after report has sent its event.
     */
    private boolean isPinging;
    /**
     * Blocks a second single-host trace until the current one calls back.
     */
    private boolean pingStarted;
    /**
     * Connection state passed to the latest startTracing; report uses it to pick the stored date
     * and the event name.
     */
    private boolean isConnected;
    /**
     * 0 while no single-host trace has finished, then 1 for success or -1 for failure.
     */
    private int connectResult;

    public static String getLocalIp(Context context) {
        String ip = null;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return ip;
        // WifiManager gives the IPv4 address as an int with the first octet in the lowest byte.
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        try {
            String ipString = String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
            InetAddress ia = InetAddress.getByName(ipString);
            // InetAddress.toString puts a "/" before the address; stripping it leaves just the
            // dotted text.
            ip = ia.toString().replace("/", "").replace("\"", "");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * The public address the server list reported for this device, or null before the first list.
     */
    public static String getPublicIp(Context context) {
        return VpnSettings.openStore(context).decodeString("user_ip");
    }

    public static VpnRouting getInstance() {
        if (instance == null) {
            synchronized (VpnRouting.class) {
                if (instance == null) {
                    instance = new VpnRouting();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the network operator name only when the SIM is ready, and an empty string in any
     * other SIM state.
     */
    public static String getSimOperator(Context context) {
        String provider = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        int simState = telephonyManager.getSimState();
        boolean simReady = (simState == TelephonyManager.SIM_STATE_READY);
        if (simReady) {
            provider = telephonyManager.getNetworkOperatorName();
        }
        return provider;
    }

    /**
     * @return void
     * @Function 上报数据
     */
    private void report(Context context, boolean isConnect) {
        // Reporting stays on when no remote config exists; with a config, the time since the last
        // report of this kind decides it.
        boolean enableReport = true;
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOnly("trace_route_config");
        if (json != null) {
            int reportInterval = json.optInt("report_interval", -1);
            long reportDate;
            // The date is chosen by the isConnected field, while the date stored below is chosen
            // by the isConnect parameter; startTracing sets the field to the same value it passes
            // in.
            if (isConnected) {
                reportDate = VpnSettings.getReportConnectTraceDate(context);
            } else {
                reportDate = VpnSettings.getReportDisconnectTraceDate(context);
            }
            if (reportDate != 0) {
                float intervalMs = System.currentTimeMillis() - reportDate;
                // Milliseconds to days: 129,600,000 ms (36 hours) gives 1.5, which passes a
                // report_interval of 1. A missing interval defaults to -1, so any elapsed time
                // passes, and a stored date of 0 skips the check.
                double intervalDay = intervalMs / 1000 / 60 / 60 / 24;
                enableReport = intervalDay > reportInterval;
            }
        }
        if (!enableReport) return;
        Logger.debug(LOG_KEY, resultArray.toString());
        try {
            ReportApiDelegate.reportEvent(context, resultArray.toString(), isConnected ? "trace_route_connected" : "trace_route_disconnected", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saving the time of this report starts a new interval for the next run of the same kind.
        if (isConnect) {
            VpnSettings.setReportConnectTraceDate(context, System.currentTimeMillis());
        } else {
            VpnSettings.setReportDisconnectTraceDate(context, System.currentTimeMillis());
        }
        // Clearing the flag here lets the next startTracing run.
        isPinging = false;
    }

    /**
     * @return void
     * @Function ping单个地址
     */
    public void start(Context context, final String host) {
        // Clears the previous trace's result so reportConnectResult sends nothing until this trace
        // has finished.
        resultObject = null;
        connectResult = 0;
        boolean enableTrace = false;
        try {
            JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOnly("trace_route_config");
            if (json != null) {
                // The config's enable flag counts only until a before-connect report has been
                // stored; after that, only the interval comparison below decides.
                enableTrace = json.has("enable") && json.getBoolean("enable");
                int reportInterval = json.optInt("report_interval", -1);
                long reportDate = VpnSettings.getReportBeforeConnectTraceDate(context);
                if (reportDate != 0) {
                    float intervalMs = System.currentTimeMillis() - reportDate;
                    double intervalDay = intervalMs / 1000 / 60 / 60 / 24;
                    enableTrace = intervalDay > reportInterval;
                }
                Logger.debug(LOG_KEY, "start_enable:" + enableTrace);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!enableTrace) return;
        // Checked after the config gate, so a call that the config disables never touches the
        // flag.
        if (pingStarted) {
            Logger.debug(LOG_KEY, "isStartPing:" + pingStarted);
            return;
        }
        pingStarted = true;
        // The callback runs in onPostExecute on the main thread, so the report itself is handed to
        // PriorityExecutor.
        traceHost(host, (targetHost, traceRouteContainerList, success) -> {
            Logger.debug(LOG_KEY, "finish:" + success);
            pingStarted = false;
            connectResult = success ? 1 : -1;
            resultObject = buildResultJson(host, success, traceRouteContainerList);
            Logger.debug(LOG_KEY, resultObject.toString());
            try {
                PriorityExecutor.getInstance().execute(() -> reportConnectResult(context, host));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * @return void
     * @Function ping多个地址
     */
    public void startTracing(final Context context, boolean isConnected) {
        // Only one list run at a time; a call made while one is active returns without tracing.
        if (isPinging) {
            Logger.debug(LOG_KEY, "isPing=true, return");
            return;
        }
        Logger.debug(LOG_KEY, "connected:" + isConnected);
        isPinging = true;
        if (traceList != null) {
            traceList.clear();
        }
        loadTraceList(context, isConnected);
        // Removes blank entries before the count check, so an all-blank list ends the run and
        // clears the flag.
        traceList.removeAll(Collections.singleton(""));
        if (traceList != null && traceList.size() > 0) {
            isPinging = true;
        } else {
            isPinging = false;
            return;
        }
        Logger.debug(LOG_KEY, traceList.toString());
        if (traceList.size() > 0) {
            Logger.debug(LOG_KEY, "START");
        }
        this.isConnected = isConnected;
        // Empties the shared array in place by removing index 0 until it is empty.
        while (resultArray.length() > 0) {
            resultArray.remove(0);
        }
        // A one-element array so the lambdas can raise the count; callbacks arrive on the main
        // thread one at a time.
        final int[] traceFinishCount = {0};
        for (String host : (List<String>) traceList) {
            if (host.isEmpty()) {
                continue;
            }
            traceHost(host, (targetHost, traceRouteContainerList, success) -> {
                JSONObject jsonObject = buildResultJson(targetHost, success, traceRouteContainerList);
                Logger.debug(LOG_KEY, "jsonObject:" + jsonObject.toString());
                resultArray.put(jsonObject);
                traceFinishCount[0]++;
                // traceList has no blank entries at this point, so the count reaches its size
                // exactly when the last host calls back, in any order of completion.
                if (traceFinishCount[0] == traceList.size()) {
                    Logger.debug(LOG_KEY, "FINISH");
                    PriorityExecutor.getInstance().execute(() -> report(context, isConnected));
                }
            });
        }
    }

    // Reports the single-host trace only when a connect result (1 = success) has been set
    private void reportConnectResult(Context context, String host) {
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOnly("trace_route_config");
        // Only the interval gate applies here; the enable flag is not read, and with no config at
        // all the report goes out.
        if (json != null) {
            int reportInterval = json.optInt("report_interval", -1);
            boolean enableReport = true;
            long reportDate = VpnSettings.getReportBeforeConnectTraceDate(context);
            if (reportDate != 0) {
                float intervalMs = System.currentTimeMillis() - reportDate;
                double intervalDay = intervalMs / 1000 / 60 / 60 / 24;
                enableReport = intervalDay > reportInterval;
            }
            if (!enableReport) return;
        }
        Logger.debug(LOG_KEY, "success:" + connectResult);
        // The event name tells success from failure and the host is passed as an extra field; the
        // stored date then gates both start and later reports.
        if (connectResult != 0) {
            Logger.debug(LOG_KEY, "this way1");
            ReportApiDelegate.reportEvent(context, resultObject.toString(), connectResult == 1 ? "trace_route_connect_succ" : "trace_route_connec_fail", host);
            VpnSettings.setReportBeforeConnectTraceDate(context, System.currentTimeMillis());
        }
    }

    // Extracts the address of the replying hop from ping output
    private String extractFromHost(String string) {
        if (!string.contains("From") && !string.contains("from")) return "";
        // Prefers "From" (an ICMP error line) and falls back to "from" (an echo reply line).
        int fromHostIndex = string.indexOf("From");
        if (fromHostIndex == -1) {
            fromHostIndex = string.indexOf("from");
        }
        String subStr = string.substring(fromHostIndex + 5);
        if (subStr.contains("(")) {
            String host = subStr.substring(subStr.indexOf("(") + 1, subStr.indexOf(")"));
            return host;
        } else {
            String host = subStr.substring(0, subStr.indexOf("\n"));
            if (host.contains(":")) {
                return host.substring(0, host.indexOf(":"));
            } else {
                return host.substring(0, host.indexOf(" "));
            }
        }
    }

    private String extractPingHost(String string) {
        if (string.contains("PING")) {
            String host = string.substring(string.indexOf("(") + 1, string.indexOf(")"));
            return host;
        } else {
            return "";
        }
    }

    /**
     * Takes the text after the first "time=" up to the next space, so "time=12.3 ms" yields
     * "12.3"; the "time 0ms" statistics line has no "=" and does not match.
     */
    private String extractLatency(String string) {
        if (string.contains("time=")) {
            String latency = string.substring(string.indexOf("time=") + 5);
            int limitIndex = latency.indexOf(" ");
            return latency.substring(0, limitIndex);
        } else {
            return "";
        }
    }

    /**
     * Handles one hop of a trace; onPostExecute starts a new task for the next hop, since each
     * AsyncTask can execute only once.
     */
    private class PingTask extends AsyncTask {
        /**
         * Upper hop limit, filled from the constructor's ttl argument; the hop being probed is the
         * separate ttl field.
         */
        private final int maxTtl;
        private final String host;
        private final TraceCallback callback;
        // Hop limit, hops and target address of this trace only, carried on to the task of the
        // next hop; the target address is taken from the first hop's PING header line.
        private int ttl = VpnRouting.this.ttl;
        private List results = new ArrayList();
        private String targetIp;

        public PingTask(int ttl, String host, TraceCallback callback) {
            this.maxTtl = ttl;
            this.host = host;
            this.callback = callback;
        }

        private String runPing(String host) throws IOException {
            // Rejects a host beginning with "-" so ping cannot read it as an option; the command
            // runs from an argument array without a shell.
            if (host == null || host.isEmpty() || host.startsWith("-")) {
                throw new IOException("Invalid host: " + host);
            }
            // One echo request with the hop limit from this trace's ttl field, not maxTtl.
            String[] command = {"ping", "-c", "1", "-t", String.valueOf(ttl), host};
            long startTime = System.currentTimeMillis();
            // Blocks until ping closes its output; with "-c 1" that is one reply, one error or one
            // timeout.
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String s;
            StringBuilder builder = new StringBuilder();
            while ((s = bufferedReader.readLine()) != null) {
                builder.append(s);
                builder.append("\n");
            }
            elapsedTime = System.currentTimeMillis() - startTime;
            process.destroy();
            // Only the first hop's output sets targetIp; later tasks receive it from the task that
            // started them.
            if (!builder.toString().equals("") && ttl == 1) {
                targetIp = extractPingHost(builder.toString());
            }
            return builder.toString();
        }

        @Override
        protected String doInBackground(Object[] objects) {
            String response = "";
            try {
                response = runPing(host);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // No output, or a failed launch, gives an empty response, which onPostExecute treats
            // as a failed trace.
            if (response.isEmpty()) return response;
            String from = extractFromHost(response);
            TraceRouteContainer ping;
            // Total loss with no "exceeded" message means no router answered this hop, so it is
            // recorded as unanswered; a reply or a "Time to live exceeded" error counts as
            // answered.
            if (response.contains("100%") && !response.contains("exceed")) {
                ping = new TraceRouteContainer("", from, elapsedTime, false);
            } else {
                float latency = elapsedTime;
                Logger.debug("ExecuteTracerouteAsyncT", "elapsedTime:" + elapsedTime);
                // Only at the final hop limit is ping's own time= value used; other hops keep the
                // measured process time, which is also the fallback when parsing fails.
                if (ttl == maxTtl) {
                    try {
                        latency = Float.parseFloat(extractLatency(response));
                    } catch (Exception e) {
                        latency = elapsedTime;
                        e.printStackTrace();
                    }
                }
                ping = new TraceRouteContainer("", from, latency, true);
            }
            try {
                // Reverse lookup of the hop's address for the hostname; on failure the hop keeps
                // no hostname.
                String hostname = InetAddress.getByName(ping.getIp())
                        .getHostName();
                ping.setHostname(hostname);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // results is the list shared by every task in this trace, so hops are added in order.
            results.add(ping);
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            String response = (String) o;
            // An empty response ends the trace as a failure.
            if (TextUtils.isEmpty(response)) {
                if (callback != null) {
                    callback.onResult(host, results, false);
                }
                return;
            }
            Logger.debug(LOG_KEY, "do background --- ");
            // The trace succeeds when the latest hop's address equals targetIp; if targetIp was
            // never set this never matches and the trace runs on to the hop limit.
            if (((TraceRouteContainer) results.get(results.size() - 1)).getIp()
                    .equals(targetIp)) {
                if (callback != null) {
                    callback.onResult(host, results, true);
                }
            } else {
                if (ttl < maxTtl) {
                    PingTask next = new PingTask(maxTtl, host, callback);
                    next.ttl = ttl + 1;
                    next.results = results;
                    next.targetIp = targetIp;
                    next.execute();
                } else {
                    // The hop limit ran out before a reply came from the target.
                    if (callback != null) {
                        callback.onResult(host, results, false);
                    }
                }
            }
            super.onPostExecute(o);
        }
    }

    public void traceHost(String host, TraceCallback callback) {
        // Starts at the hop limit held in the ttl field with a maximum of 60 hops and returns at
        // once; the callback fires later on the main thread.
        PingTask pingTask = new PingTask(60, host, callback);
        pingTask.execute();
    }

    public interface TraceCallback {
        void onResult(String targetHost, List traceRouteContainerList, boolean success);
    }

    /**
     * Appends to traceList without clearing it, which startTracing does first; an exception
     * partway through leaves the entries added so far.
     */
    public void loadTraceList(Context context, boolean isConnect) {
        try {
            JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOnly("trace_route_config");
            if (json != null) {
                boolean enableTrace = json.has("enable") && json.getBoolean("enable");
                int reportInterval = json.optInt("report_interval", -1);
                long reportDate;
                if (isConnect) {
                    reportDate = VpnSettings.getReportConnectTraceDate(context);
                } else {
                    reportDate = VpnSettings.getReportDisconnectTraceDate(context);
                }
                // Same gate as start, keyed to the connected or disconnected report date: once
                // that date is stored, the interval comparison replaces the enable flag.
                if (reportDate != 0) {
                    float intervalMs = System.currentTimeMillis() - reportDate;
                    double intervalDay = intervalMs / 1000 / 60 / 60 / 24;
                    enableTrace = intervalDay > reportInterval;
                }
                Logger.debug(LOG_KEY, "list_enable:" + enableTrace);
                if (enableTrace) {
                    JSONArray jsonArray = json.optJSONArray("trace_list");
                    if (jsonArray != null) {
                        for (int index = 0; index < jsonArray.length(); index++) {
                            traceList.add(jsonArray.getString(index));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject buildResultJson(String host, boolean connectSuccess, List traceRouteContainerList) {
        JSONObject jsonObject = new JSONObject();
        JSONObject innerJsonObject;
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i = 0; i < traceRouteContainerList.size(); i++) {
                innerJsonObject = new JSONObject();
                // Hops are numbered from 1 in list order; an empty list gives an empty ipList with
                // the url and trace_sus fields still set.
                innerJsonObject.put("number", i + 1);
                innerJsonObject.put("ip", ((TraceRouteContainer) traceRouteContainerList.get(i))
                        .getIp());
                innerJsonObject.put("duration", ((TraceRouteContainer) traceRouteContainerList.get(i))
                        .getMs());
                innerJsonObject.put("hostname", ((TraceRouteContainer) traceRouteContainerList.get(i))
                        .getHostname());
                jsonArray.put(innerJsonObject);
            }
            jsonObject.put("url", host);
            jsonObject.put("trace_sus", connectSuccess);
            jsonObject.put("ipList", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
