/*
 * Loads the VPN server list, turns it into per-protocol VpnServer lists, and optionally
 * latency-tests them, all inside one prioritized Runnable. run() first makes sure the user is
 * activated. fetchServerList then tries each source in turn until one yields servers: block-test
 * remote config, the API, the encrypted local cache, the builtin asset and online remote config.
 * parseServers applies the free and VIP configs through applyConfig before parseServerArray builds
 * servers and their ports, because the parsing reads what applyConfig stored. When needPing is
 * set, filterServers picks servers per protocol by load, and the deal* methods ping them through
 * pingProbeAndNormal and pingServers, current protocol first. They publish the results into the
 * free or VIP fields of VpnUserState. Static volatile flags shared by all instances track whether
 * a run is in progress and whether another run must follow, while setStep broadcasts progress and
 * reportStep sends stat events.
 */
package app.vpn2;

import probe.PingTester;
import probe.ProbePinger;
import probe.TcpPinger;
import probe.UdpPinger;

import app.vpn.CryptoUtils;
import app.vpn.EncryptedFileUtils;
import app.vpn.PingConfig;
import app.vpn.ServerConfig;
import app.vpn.UrlEngine;
import app.vpn.VpnActionKeys;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;

import app.api2.MainApiDelegate;
import app.config.RemoteConfigManager;
import app.userprop.UserPropertyUtil;
import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.ListUtils;
import app.util.Logger;
import app.util2.AdjustUtil;

import ssr.AutoSwitchConfig;
import account.UserInfo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Patterns;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.PriorPort;
import co.mellevel.lib.model.RecommendType;
import co.mellevel.lib.model.ReqServersListBean;
import co.mellevel.lib.model.SSRNodeInfo;
import co.mellevel.lib.model.ServerType;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.AuthorizeException;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.wireguard.WireGuardConfigs;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable so the whole load-and-ping sequence runs on the caller's worker thread; Prioritized
 * exposes the ordinal of the Priority given at construction. Instance fields hold per-run state
 * such as configs, ping session and report, while the static fields below are shared by every
 * loader in the process.
 */
public class ServerListLoader
        implements Runnable, Prioritized {
    /**
     * Set by markRerun only while a run is active; at the end of a successful run it causes one
     * more run, but only when hasNoVipServer reports no VIP OpenVPN server for the current mode.
     */
    private static volatile boolean needRerun;
    /**
     * When true at the end of a run that did not fail authorization, forces another run regardless
     * of VIP servers; both rerun flags are cleared before that nested run starts and again when a
     * run finishes.
     */
    private static volatile boolean forceRerun;
    /**
     * True from the start of run until its very end, including after an authorization failure;
     * nested reruns keep it true until the innermost call finishes and clears it.
     */
    private static volatile boolean running;
    /**
     * Last step passed to setStep by any instance; volatile so other threads read the newest value
     * without locking.
     */
    private static volatile STEP currentStep = STEP.STEP_INIT;
    /**
     * Construction time of the newest loader, cleared to 0 when run starts; isRunning treats a
     * loader built less than 10 seconds ago as running even before its run begins.
     */
    private static final AtomicLong lastRunStartMs = new AtomicLong(0L);
    private final Context context;
    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so a loader
     * must be built on a thread that has one.
     */
    private final Handler handler = new Handler();
    private final Priority priority;
    private final long startTimeMs;
    /**
     * Created fresh in run just before the deal* methods, and passed to every pinger of that run
     * so all batches share one session.
     */
    private PingConfig pingSession;
    /**
     * Last free and VIP configs seen by applyConfig; parseServerArray reads the one matching a
     * server's type as the fallback source of OpenVPN settings and IPSec ports.
     */
    private JSONObject freeConfig;
    private JSONObject vipConfig;
    /**
     * Ping report shared by the deal* methods: the first one to run creates it with device fields
     * and each adds its own valid and invalid arrays. A JSON failure sets it back to null, and
     * reportResult then sends nothing.
     */
    private JSONObject reportJson;
    /**
     * Reset at the start of each parseServers; applyConfig stores the IPSec template ID it
     * scheduled so the VIP config pass does not schedule the same template a second time.
     */
    private String lastTemplateId;
    private boolean fromCache;
    /**
     * Set once fetchServerList has to fall back to the builtin or online source, even if that
     * source then fails; run skips flushServerCache in that case.
     */
    private boolean fromFallback = false;
    /**
     * Chosen once in the constructor from the reward state; when true, results go to the *Cache
     * lists of VpnUserState instead of the main ones, and hasNoVipServer and the merge methods
     * read those lists too.
     */
    private boolean isVipMode = false;
    private boolean needPing = false;
    private String emptyServersJson = "[]";

    /**
     * Builds a loader that only loads and parses the list; without needPing run skips filtering
     * and pinging.
     */
    public ServerListLoader(Context context, Priority priority) {
        this(context, priority, false);
    }

    /**
     * Keeps the application context, so the loader can outlive any Activity passed in. The start
     * time drives reportStep's elapsed seconds, and stamping lastRunStartMs makes isRunning true
     * right away, before the task is executed.
     */
    public ServerListLoader(Context context, Priority priority, boolean needPing) {
        this.context = context.getApplicationContext();
        this.startTimeMs = System.currentTimeMillis();
        this.priority = priority;
        this.needPing = needPing;
        lastRunStartMs.set(startTimeMs);
        if (VpnUserState.isRewardActive(context)) {
            isVipMode = true;
        }
    }

    /**
     * Reports whether the current protocol's servers are already pinged in an active run. run
     * clears resetFlag at start when pinging and sets it right after the current protocol's deal*
     * call, so this turns true before the other protocols are done.
     */
    public static boolean isPingDone() {
        if (!ServerListLoader.isRunning()) {
            return false;
        }
        return VpnUserState.resetFlag;
    }

    /**
     * The cache counts as fresh only when both the last ping and the last list fetch happened
     * today and an activated user with a positive ID is loaded; any one failing means a refresh is
     * due.
     */
    private static boolean isFreshCache(Context context) {
        return DateUtils.isToday(VpnSettings.getKeyPingServerTime(context)) && DateUtils.isToday(VpnSettings.getServerListTime(context)) && VpnUserState.userInfo != null && VpnUserState.userInfo.userId > 0;
    }

    /**
     * Example: a loader built at t=0 whose run has not started still counts as running at t=9s but
     * not at t=10s. Once run starts it clears lastRunStartMs, so from then on the running flag
     * alone decides.
     */
    public static boolean isRunning() {
        return running || System.currentTimeMillis() - lastRunStartMs.get() < 10000L;
    }

    /**
     * A refresh is wanted only when no run is in progress or pending and isFreshCache fails.
     */
    public static boolean shouldRefresh(Context context) {
        return !ServerListLoader.isRunning() && !ServerListLoader.isFreshCache(context);
    }

    /**
     * Has no effect when nothing is running; otherwise the request is checked at the end of the
     * current run.
     */
    public static void markRerun() {
        if (running) {
            needRerun = true;
        }
    }

    /**
     * Stores the step globally and broadcasts it with the step value and whether this run pings,
     * so listeners can tell a list-only run from a pinging one.
     */
    private void setStep(STEP step) {
        currentStep = step;
        Logger.debug("api-server-list-new", "setStep " + step.name());
        Intent intent = new Intent(VpnActionKeys.getActivateAction(this.context));
        intent.putExtra("step", step);
        intent.putExtra("include_ping", this.needPing);
        this.context.sendBroadcast(intent);
    }

    /**
     * Activates the user and reports the activate, success or error steps. An AuthorizeException
     * is logged as a stat event and rethrown, reaching run's handler, which clears server caches.
     * Any other failure is reported and treated like a null result, giving the error step.
     */
    private void activate() throws AuthorizeException {
        STEP step = STEP.STEP_ACTIVATE;
        this.setStep(step);
        this.reportStep(step, null, null);
        UserInfo userInfo = null;
        try {
            userInfo = VpnHelper.activateUser(this.context);
        } catch (Exception e) {
            HashMap<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("name", e.getClass().getName());
            eventParams.put("msg", e.getMessage());
            StatAgent.onEvent(this.context, "activate_exception", eventParams);
            if (e instanceof AuthorizeException) {
                throw (AuthorizeException) e;
            }
            DeviceInfo.reportError(e);
        }
        if (userInfo != null) {
            VpnUserState.userInfo = userInfo;
            // The user info is kept in memory and persisted before the success step is broadcast,
            // so listeners that react to the step can already read it.
            VpnUserState.saveUserInfo(this.context, userInfo, false);
            step = STEP.STEP_ACTIVATE_SUCCESS;
            this.setStep(step);
            this.reportStep(step, null, null);
            if (VpnHelper.isQueryRemain(this.context)) {
                // Runs on this thread and finishes before activation returns, unlike the executor
                // dispatch run uses for the same task when the user was already active.
                new RemainQueryTask(this.context, userInfo).run();
            }
            AdjustUtil.onActivate(this.context);
        } else {
            step = STEP.STEP_ACTIVATE_ERROR;
            this.setStep(step);
            this.reportStep(step, null, null);
        }
    }

    /**
     * Stores the config as the free or VIP global config and applies its settings: protocol
     * priority, IPSec credentials and template, SSR and iSSR node configs. JSONExceptions from
     * getJSONObject on the ssr or issr keys propagate to parseServers.
     */
    private void applyConfig(JSONObject config, boolean vip) throws JSONException {
        if (vip) {
            this.vipConfig = config;
            Logger.debug("api-server-list", "VIP config=" + this.vipConfig);
        } else {
            this.freeConfig = config;
            Logger.debug("api-server-list", "Free config=" + this.freeConfig);
        }
        if (config.has("connect_priority")) {
            JSONArray priorityArray = config.optJSONArray("connect_priority");
            // The priority set is saved only for a non-empty array; an absent or empty array
            // leaves the saved priority untouched.
            if (priorityArray != null && priorityArray.length() != 0) {
                // LinkedHashSet keeps the server's order and drops duplicates. Example: [16, 3,
                // 16] with both enabled gives {"16", "3"}, and with force switch on only the first
                // mapped type, here "ssr", is switched to.
                Set<String> prioritySet = new LinkedHashSet<String>(8);
                boolean switched = false;
                for (int i = 0; i < priorityArray.length(); ++i) {
                    int serviceType = priorityArray.optInt(i);
                    if (!VpnHelper.isProtocolEnabled(this.context, serviceType)) continue;
                    prioritySet.add(String.valueOf(serviceType));
                    // only the first enabled protocol may trigger a switch
                    if (switched) continue;
                    if (!VpnAgent.getInstance(this.context).isForceSwitchProtocol()) continue;
                    if (serviceType == 4) {
                        VpnAgent.getInstance(this.context).switchProtocol("ipsec", vip);
                    } else if (serviceType == 3) {
                        VpnAgent.getInstance(this.context).switchProtocol("ov", vip);
                    } else if (serviceType == 16) {
                        VpnAgent.getInstance(this.context).switchProtocol("ssr", vip);
                    } else if (serviceType == 512) {
                        VpnAgent.getInstance(this.context).switchProtocol("issr", vip);
                    } else {
                        // An enabled type outside the five mapped ones is still added to the set
                        // but leaves switched false, so a later mapped type can still trigger the
                        // switch.
                        if (serviceType != 128) continue;
                        VpnAgent.getInstance(this.context).switchProtocol("wg", vip);
                    }
                    switched = true;
                }
                VpnSettings.setProtocolPrioritySet(this.context, prioritySet);
            }
        }
        if (config.has("ipsec")) {
            JSONObject ipsecConfig = config.optJSONObject("ipsec");
            if (ipsecConfig != null) {
                String eapUser = ipsecConfig.optString("eap_user");
                String eapPassword = ipsecConfig.optString("eap_passwd");
                // Empty credentials never overwrite stored ones, so a config without eap_user
                // keeps the previous user.
                if (!TextUtils.isEmpty(eapUser)) {
                    VpnSettings.setEapUser(this.context, eapUser, vip);
                }
                if (!TextUtils.isEmpty(eapPassword)) {
                    VpnSettings.setEapPassword(this.context, eapPassword, vip);
                }
                JSONArray ikeArray = ipsecConfig.optJSONArray("ike");
                if (ikeArray != null && ikeArray.length() > 0) {
                    String ike = ikeArray.optString(0);
                    if (!TextUtils.isEmpty(ike)) {
                        VpnSettings.setIke(this.context, ike, vip);
                    }
                }
            }
            // Treating a null ipsec value as an empty object lets the steps below run with default
            // values: templateId and remoteId become empty strings and are still saved.
            if (ipsecConfig == null) {
                ipsecConfig = new JSONObject();
            }
            JSONArray espArray = ipsecConfig.optJSONArray("esp");
            if (espArray != null && espArray.length() > 0) {
                String esp = espArray.optString(0);
                if (!TextUtils.isEmpty(esp)) {
                    VpnSettings.setEsp(this.context, esp, vip);
                }
            }
            String templateId = ipsecConfig.optString("template_id");
            String remoteId = ipsecConfig.optString("remote_id");
            VpnSettings.setTemplateId(this.context, templateId, vip);
            VpnSettings.setVipAwareValue(this.context, templateId, vip, remoteId);
            // A config update is considered only when both template and remote IDs are present and
            // the template differs from the one already scheduled in this parse.
            if (!TextUtils.isEmpty(templateId) && !TextUtils.isEmpty(remoteId)) {
                if (!TextUtils.isEmpty(templateId) && TextUtils.equals(templateId, this.lastTemplateId)) {
                    Logger.debug("api-server-list", "A same template ID\u3010%s\u3011 processing, skip...", templateId);
                } else {
                    // The builtin certificate asset is decrypted and hashed; if its MD5 hex starts
                    // with the template ID, the builtin one already matches. Example: hash
                    // "ab12cd..." and template "ab12" means no download is scheduled.
                    String builtinCertHash = CryptoUtils.md5Hex(EncryptedFileUtils.decryptAssetFile(this.context, "cert.pem", NativeUtils.getLocalCipherKey(this.context)));
                    if (!TextUtils.isEmpty(builtinCertHash) && builtinCertHash.startsWith(templateId)) {
                        Logger.info("api-server-list", "Template ID same with builtin, no need update from API");
                    } else {
                        // Recorded only when a task is actually scheduled, so the VIP pass with
                        // the same template logs and skips.
                        this.lastTemplateId = templateId;
                        Logger.debug("api-server-list", "Update from API");
                        PriorityExecutor.getInstance().execute(new ConfigUpdateTask(this.context, "ipsec", templateId));
                    }
                }
            }
        }
        if (config.has("ssr")) {
            JSONObject ssrConfig = config.getJSONObject("ssr");
            AutoSwitchConfig.saveConfig(this.context, ssrConfig, vip, false);
        }
        if (config.has("issr")) {
            JSONObject issrConfig = config.getJSONObject("issr");
            AutoSwitchConfig.saveConfig(this.context, issrConfig, vip, true);
        }
        // After the SSR configs are saved, an active node with no password makes the SSR
        // preference false; the same check runs for iSSR below.
        if (TextUtils.isEmpty(AutoSwitchConfig.getActiveNodeInfo(false).password)) {
            VpnAgent.getInstance(this.context).saveProtocolPreference(false, "ssr");
        }
        if (TextUtils.isEmpty(AutoSwitchConfig.getActiveNodeInfo(true).password)) {
            VpnAgent.getInstance(this.context).saveProtocolPreference(false, "issr");
        }
    }

    /**
     * Returns false when there is no plugin, no plugin type, the type is not enabled, or the
     * config has no prior_ports; the caller then adds plain ports instead. For xray all configured
     * ports are added carrying the plugin; for vest and wis a single TCP port 80 prior port is
     * added.
     */
    private boolean addPluginPorts(VpnServer server, JSONObject config, String plugin, String pluginType, List<String> enabledPlugins) {
        if (TextUtils.isEmpty(plugin) || TextUtils.isEmpty(pluginType) || enabledPlugins.isEmpty() || !enabledPlugins.contains(pluginType) || !config.has("prior_ports")) {
            return false;
        }
        JSONObject priorPorts = config.optJSONObject("prior_ports");
        String obscureKey = priorPorts.optString("obscure-key");
        String cipher = priorPorts.optString("cipher");
        String dataCipher = priorPorts.optString("data_cipher");
        String templateId = priorPorts.optString("template_id");
        if (pluginType.equals("xray")) {
            this.addPortsFromConfig(server, config, pluginType, plugin);
        } else if (pluginType.equals("vest") || pluginType.equals("wis")) {
            Port port = new PriorPort(obscureKey, server.host, "tcp", 80, templateId, cipher, dataCipher, pluginType, plugin);
            port.plugin = plugin;
            server.addPort(port);
        }
        return true;
    }

    /**
     * Collects default ports first and prior ports second, TCP before UDP in each, then adds them
     * in one call. Example: ports {tcp:[443], udp:[1194]} and prior_ports {tcp:[8443]} give TCP
     * 443, UDP 1194 and prior TCP 8443, in that order.
     */
    private void addPortsFromConfig(VpnServer server, JSONObject config, String pluginType, String plugin) {
        ArrayList<Port> ports = new ArrayList<Port>();
        if (config.has("ports")) {
            JSONObject defaultPorts = config.optJSONObject("ports");
            JSONArray tcpPorts = defaultPorts.optJSONArray("tcp");
            if (tcpPorts != null) {
                for (int i = 0; i < tcpPorts.length(); ++i) {
                    ports.add(new DefaultPort(server.host, "tcp", tcpPorts.optInt(i)));
                }
            }
            JSONArray udpPorts = defaultPorts.optJSONArray("udp");
            if (udpPorts != null) {
                for (int i = 0; i < udpPorts.length(); ++i) {
                    ports.add(new DefaultPort(server.host, "udp", udpPorts.optInt(i)));
                }
            }
        }
        if (config.has("prior_ports")) {
            JSONObject priorPorts = config.optJSONObject("prior_ports");
            String obscureKey = priorPorts.optString("obscure-key");
            JSONArray tcpPorts = priorPorts.optJSONArray("tcp");
            String cipher = priorPorts.optString("cipher");
            String dataCipher = priorPorts.optString("data_cipher");
            String templateId = priorPorts.optString("template_id");
            if (tcpPorts != null) {
                for (int i = 0; i < tcpPorts.length(); ++i) {
                    ports.add(new PriorPort(obscureKey, server.host, "tcp", tcpPorts.optInt(i), templateId, cipher, dataCipher, pluginType, plugin));
                }
            }
            JSONArray udpPorts = priorPorts.optJSONArray("udp");
            if (udpPorts != null) {
                for (int i = 0; i < udpPorts.length(); ++i) {
                    ports.add(new PriorPort(obscureKey, server.host, "udp", udpPorts.optInt(i), templateId, cipher, dataCipher, pluginType, plugin));
                }
            }
        }
        server.addPorts(ports);
    }

    /**
     * Pings the filtered IPSec servers and publishes the result for the current mode. Empty input
     * clears both the free and VIP IPSec lists and returns with no step or report. The clones
     * taken first are the fallback list, kept apart from the objects the pingers update.
     */
    private void dealIpsecServers(List<VpnServer> serverList) {
        List<VpnServer> source;
        if (serverList == null || serverList.isEmpty()) {
            if (VpnUserState.ipsecServersCache != null) {
                VpnUserState.ipsecServersCache.clear();
            }
            if (VpnUserState.ipsecServers != null) {
                VpnUserState.ipsecServers.clear();
            }
            return;
        }
        try {
            source = new ArrayList<>(serverList.size());
            for (VpnServer vpnServer : serverList) {
                source.add(vpnServer.clone());
            }
        } catch (Exception e) {
            DeviceInfo.reportError(e);
            // If cloning fails, the original objects serve as fallback, so the fallback then
            // carries whatever the pingers wrote into them.
            source = serverList;
        }

        String protocol = "ipsec";
        STEP stepStart = STEP.STEP_PING_SERVER_IPSEC;
        setStep(stepStart);
        reportStep(stepStart, "count", String.valueOf(serverList.size()));
        Logger.info("TAG-ping-server", "STEP_PING_SERVER_IPSEC: server count=" + serverList.size());

        List<VpnServer> validList = new ArrayList<>();
        List<VpnServer> missedList = new ArrayList<>();
        JSONArray invalidArray = new JSONArray();
        JSONArray validArray = new JSONArray();
        List<VpnServer> pingResults = pingProbeAndNormal(serverList);
        dealServersAfterPing(pingResults, validList, missedList, invalidArray, validArray);

        if (validList.isEmpty()) {
            reportStep(STEP.STEP_PING_SERVER_ERROR_IPSEC, "count", "0");
        } else {
            reportStep(STEP.STEP_PING_SERVER_SUCCESS_IPSEC, "count", String.valueOf(validList.size()));
        }

        List<VpnServer> servers;
        // Fallback when no server answered but some had positive load: every cloned server is kept
        // with delay 500. Example: 10 servers, none answered, 3 with load > 0 gives all 10 clones
        // at delay 500; with no loaded server the result is the empty valid list.
        if (validList.size() == 0 && missedList.size() > 0) {
            Logger.debug("TAG-ping-server", "IPSec 全 ping 不通，补救措施：返回原始列表");
            for (int i = 0; i < source.size(); ++i) {
                source.get(i).delay = 500;
            }
            servers = source;
        } else {
            servers = validList;
        }

        Logger.debug("TAG-ping-server", "Deal servers delay done");
        // Uses VpnServer's own ordering, the same one the merge methods use, so lists stay
        // comparable after merges.
        Collections.sort(servers);
        String failedKey = "server_failed_time" + "_ipsec";
        String failedFile = "server_failed" + "_ipsec" + ".ser";
        // The failed hosts are written to an encrypted file at most once per day; the timestamp is
        // saved before the write, so a failed write is not retried until the next day.
        if (!DateUtils.isToday(VpnSettings.getLongValue(context, failedKey))) {
            VpnSettings.setLongValue(context, failedKey, System.currentTimeMillis());
            String filePath = VpnHelper.getFilePath(context, failedFile);
            try {
                EncryptedFileUtils.encryptStringToFile(filePath, invalidArray.toString(), "UTF-8",
                        NativeUtils.getLocalCipherKey(context));
            } catch (Throwable t) {
            }
        }

        try {
            // Only the first deal* call to find the report null adds the device fields; the IPSec
            // and OpenVPN versions add more fields than the SSR ones, so the report's header
            // depends on which protocol was current.
            if (reportJson == null) {
                reportJson = new JSONObject();
                reportJson.put("country", DeviceInfo.getRegion(context));
                reportJson.put("app_type", VpnHelper.getAppType(context));
                reportJson.put("network", DeviceInfo.getNetworkInfo(context));
                reportJson.put("user_group", VpnSettings.getUserGroup(context));
                reportJson.put("serverlist_version", VpnSettings.getServerListAtMs(context));
                reportJson.put("connect_priority", VpnSettings.getProtocolPrioritySet(context));
                if (!TextUtils.isEmpty(VpnUserState.userToken)) {
                    reportJson.put("user_ip", VpnUserState.userToken);
                }
                reportJson.put("manual_priority", !VpnSettings.isApplyDefaultProtocol(context));
            }
            reportJson.put("valid_ipsec", validArray);
            reportJson.put("invalid_ipsec", invalidArray);
        } catch (Exception e) {
            reportJson = null;
        }

        if (isVipMode) {
            VpnUserState.ipsecServersCache = servers;
        } else {
            VpnUserState.ipsecServers = servers;
        }

        if (servers.isEmpty()) {
            setStep(STEP.STEP_PING_SERVER_ERROR_IPSEC);
        } else {
            setStep(STEP.STEP_PING_SERVER_SUCCESS_IPSEC);
        }

        // Only the current protocol's result records the version code and, when non-empty, the
        // ping time that isFreshCache checks.
        if (TextUtils.equals(VpnAgent.getInstance(context).getCurrentProtocol(), protocol)) {
            VpnSettings.setValidServersVersionCode(context, DeviceInfo.getVersionCode(context));
            if (servers.size() > 0) {
                VpnSettings.setKeyPingServerTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Same flow as dealIpsecServers for iSSR servers: clone, ping, classify, fall back, sort, save
     * failed hosts daily, report and publish. The differences are a shorter report header and an
     * ACL file update through BypassManager whenever the published list is non-empty.
     */
    private void dealIssrServers(List<VpnServer> serverList) {
        List<VpnServer> source;
        if (serverList == null || serverList.isEmpty()) {
            if (VpnUserState.issrServersCache != null) {
                VpnUserState.issrServersCache.clear();
            }
            if (VpnUserState.issrServers != null) {
                VpnUserState.issrServers.clear();
            }
            return;
        }
        try {
            source = new ArrayList<>(serverList.size());
            for (VpnServer vpnServer : serverList) {
                source.add(vpnServer.clone());
            }
        } catch (Exception e) {
            DeviceInfo.reportError(e);
            source = serverList;
        }

        String protocol = "issr";
        STEP stepStart = STEP.STEP_PING_SERVER_ISSR;
        setStep(stepStart);
        reportStep(stepStart, "count", String.valueOf(serverList.size()));
        Logger.info("TAG-ping-server", "STEP_PING_SERVER_ISSR: server count=" + serverList.size());

        List<VpnServer> validList = new ArrayList<>();
        List<VpnServer> missedList = new ArrayList<>();
        JSONArray invalidArray = new JSONArray();
        JSONArray validArray = new JSONArray();
        List<VpnServer> pingResults = pingProbeAndNormal(serverList);
        dealServersAfterPing(pingResults, validList, missedList, invalidArray, validArray);

        if (validList.isEmpty()) {
            reportStep(STEP.STEP_PING_SERVER_ERROR_ISSR, "count", "0");
        } else {
            reportStep(STEP.STEP_PING_SERVER_SUCCESS_ISSR, "count", String.valueOf(validList.size()));
        }

        List<VpnServer> servers;
        if (validList.size() == 0 && missedList.size() > 0) {
            Logger.debug("api-server-list-new", "iSSR 全 ping 不通，补救措施：返回原始列表");
            for (int i = 0; i < source.size(); ++i) {
                source.get(i).delay = 500;
            }
            servers = source;
        } else {
            servers = validList;
        }

        Collections.sort(servers);
        String failedKey = "server_failed_time" + "_issr";
        String failedFile = "server_failed" + "_issr" + ".ser";
        if (!DateUtils.isToday(VpnSettings.getLongValue(context, failedKey))) {
            VpnSettings.setLongValue(context, failedKey, System.currentTimeMillis());
            String filePath = VpnHelper.getFilePath(context, failedFile);
            try {
                EncryptedFileUtils.encryptStringToFile(filePath, invalidArray.toString(), "UTF-8",
                        NativeUtils.getLocalCipherKey(context));
            } catch (Throwable t) {
            }
        }

        try {
            if (reportJson == null) {
                reportJson = new JSONObject();
                reportJson.put("country", DeviceInfo.getRegion(context));
                reportJson.put("app_type", VpnHelper.getAppType(context));
                reportJson.put("network", DeviceInfo.getNetworkInfo(context));
            }
            reportJson.put("valid_issr", validArray);
            reportJson.put("invalid_issr", invalidArray);
        } catch (Exception e) {
            reportJson = null;
        }

        if (isVipMode) {
            VpnUserState.issrServersCache = servers;
        } else {
            VpnUserState.issrServers = servers;
        }

        if (servers.isEmpty()) {
            setStep(STEP.STEP_PING_SERVER_ERROR_ISSR);
        } else {
            // The ACL file is updated before the success step is broadcast, so listeners see the
            // new file.
            BypassManager.getInstance().updateAclFile(context);
            setStep(STEP.STEP_PING_SERVER_SUCCESS_ISSR);
        }

        if (TextUtils.equals(VpnAgent.getInstance(context).getCurrentProtocol(), protocol)) {
            VpnSettings.setValidServersVersionCode(context, DeviceInfo.getVersionCode(context));
            if (servers.size() > 0) {
                VpnSettings.setKeyPingServerTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Pings servers without plugins or probes in batches of 50, one PingTester per batch. After
     * each batch except the last, the batch is merged into the stored OpenVPN list. Example: 120
     * servers give batches 0-50, 50-100 and 100-120, with merges after the first two. The same
     * list object is returned.
     */
    private List<VpnServer> pingOvBatches(List<VpnServer> listSource) {
        Logger.debug("TAG-ping-server", "ping %d normal OV Servers: ",
                listSource.size());
        int from = 0;
        while (from < listSource.size()) {
            int to = from + 50;
            if (to > listSource.size()) {
                to = listSource.size();
            }
            PingTester pinger = new PingTester(this.pingSession);
            pinger.updateServers(listSource.subList(from, to));
            pinger.start();
            if (to < listSource.size()) {
                this.mergeOvServers(new ArrayList<VpnServer>(listSource.subList(from, to)));
            }
            from = to;
        }
        return listSource;
    }

    /**
     * Pings the OpenVPN servers and publishes the result like the other deal* methods. Servers
     * with a plugin or valid probes are pinged through pingProbeAndNormal and the rest through
     * pingOvBatches; the two result lists are concatenated before classification.
     */
    private void dealOvServers(List<VpnServer> serverList) {
        if (serverList == null || serverList.isEmpty()) {
            if (VpnUserState.ovServersCache != null) {
                VpnUserState.ovServersCache.clear();
            }
            if (VpnUserState.ovServers != null) {
                VpnUserState.ovServers.clear();
            }
            return;
        }
        List<VpnServer> serverListClone;
        try {
            serverListClone = new ArrayList<>(serverList.size());
            for (VpnServer vpnServer : serverList) {
                serverListClone.add(vpnServer.clone());
            }
        } catch (Exception e) {
            DeviceInfo.reportError(e);
            serverListClone = serverList;
        }

        int count = serverList.size();
        String protocol = "ov";
        STEP stepPingStart = STEP.STEP_PING_SERVER;
        this.setStep(stepPingStart);
        this.reportStep(stepPingStart, "count", String.valueOf(count));
        Logger.info("TAG-ping-server", "STEP_PING_SERVER_OV: server count=" + serverList.size());

        List<VpnServer> validList = new ArrayList<>();
        List<VpnServer> missedSide = new ArrayList<>();
        JSONArray invalidArray = new JSONArray();
        JSONArray validArray = new JSONArray();
        List<VpnServer> alreadyPinged = new ArrayList<>();
        List<VpnServer> pluginSide = new ArrayList<>();
        List<VpnServer> directSide = new ArrayList<>();

        for (VpnServer server : serverList) {
            // Plugin servers go with the probe path even without probes, where pingProbeAndNormal
            // then treats them as normal servers.
            if (server.hasPlugin() || server.probePorts.isValid()) {
                pluginSide.add(server);
            } else {
                directSide.add(server);
            }
        }

        alreadyPinged.addAll(pingProbeAndNormal(pluginSide));
        alreadyPinged.addAll(pingOvBatches(directSide));

        this.dealServersAfterPing(alreadyPinged, validList, missedSide, invalidArray, validArray);

        List<VpnServer> finalList = validList;
        if (finalList.isEmpty()) {
            this.reportStep(STEP.STEP_PING_SERVER_ERROR, "count", "0");
        } else {
            this.reportStep(STEP.STEP_PING_SERVER_SUCCESS, "count", String.valueOf(finalList.size()));
        }

        // Fallback as in the other deal* methods: with no answering server but at least one loaded
        // one, every clone is kept at delay 500.
        if (finalList.size() == 0 && missedSide.size() > 0) {
            Logger.debug("TAG-ping-server", "OV 全 ping 不通，补救措施：返回原始列表");
            for (int i = 0; i < serverListClone.size(); ++i) {
                serverListClone.get(i).delay = 500;
            }
            finalList = serverListClone;
        }

        Logger.debug("TAG-ping-server", "Deal servers delay done");
        Collections.sort(finalList);
        // OpenVPN uses the unsuffixed key and file names, while the other protocols append their
        // own suffix.
        String failedKey = "server_failed_time";
        String failedFile = "server_failed.ser";
        if (!DateUtils.isToday(VpnSettings.getLongValue(this.context, failedKey))) {
            VpnSettings.setLongValue(this.context, failedKey, System.currentTimeMillis());
            String filePath = VpnHelper.getFilePath(this.context, failedFile);
            try {
                EncryptedFileUtils.encryptStringToFile(filePath, invalidArray.toString(), "UTF-8", NativeUtils.getLocalCipherKey(this.context));
            } catch (Throwable throwable) {
            }
        }
        try {
            if (this.reportJson == null) {
                this.reportJson = new JSONObject();
                this.reportJson.put("country", DeviceInfo.getRegion(this.context));
                this.reportJson.put("app_type", VpnHelper.getAppType(this.context));
                this.reportJson.put("network", DeviceInfo.getNetworkInfo(this.context));
                this.reportJson.put("user_group", VpnSettings.getUserGroup(this.context));
                this.reportJson.put("serverlist_version", VpnSettings.getServerListAtMs(this.context));
                this.reportJson.put("connect_priority", VpnSettings.getProtocolPrioritySet(this.context));
                if (!TextUtils.isEmpty((CharSequence) VpnUserState.userToken)) {
                    this.reportJson.put("user_ip", VpnUserState.userToken);
                }
                this.reportJson.put("manual_priority", !VpnSettings.isApplyDefaultProtocol(this.context));
            }
            this.reportJson.put("valid", validArray);
            this.reportJson.put("invalid", invalidArray);
        } catch (Exception e) {
            this.reportJson = null;
        }
        // Stored even when empty, replacing any earlier OpenVPN list for this mode.
        if (this.isVipMode) {
            VpnUserState.ovServersCache = finalList;
        } else {
            VpnUserState.ovServers = finalList;
        }
        if (finalList.isEmpty()) {
            this.setStep(STEP.STEP_PING_SERVER_ERROR);
        } else {
            this.setStep(STEP.STEP_PING_SERVER_SUCCESS);
        }
        if (TextUtils.equals(VpnAgent.getInstance((Context) this.context).getCurrentProtocol(), protocol)) {
            VpnSettings.setValidServersVersionCode(this.context, DeviceInfo.getVersionCode(this.context));
            if (finalList.size() > 0) {
                VpnSettings.setKeyPingServerTime(this.context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Sorts pinged servers into outputs by delay. A positive delay is valid and gets a JSON entry
     * with host, latency, protocol and probe flag. Anything else adds its host to the fail array,
     * and if its load is positive it also gets delay 500 and joins the not-available list.
     * Example: delay 0, load 120 lands in both fail and not-available lists; delay 0, load 0 only
     * in fail.
     */
    private void dealServersAfterPing(List<VpnServer> servers, List<VpnServer> outValid, List<VpnServer> outNotAvailable,
                                      JSONArray outFailArray, JSONArray outSuccessArray) {
        // Empty input leaves all outputs empty, so callers end up with an empty valid list and no
        // fallback.
        if (servers == null || servers.isEmpty()) {
            Logger.error("TAG-ping-server", "dealServersAfterPing: servers empty, SKIP...");
            return;
        }

        for (VpnServer server : servers) {
            if (server.delay > 0) {
                outValid.add(server);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("host", server.host);
                    obj.put("latency", server.delay);
                    obj.put("protocol", server.protocol);
                    obj.put("has_probes", server.probePorts.isValid());
                    outSuccessArray.put(obj);
                } catch (JSONException e) {
                }
            } else {
                outFailArray.put(server.host);
                if (server.load > 0) {
                    server.delay = 500;
                    outNotAvailable.add(server);
                }
            }
        }
    }

    /**
     * Same flow as dealIssrServers for SSR servers, including the ACL file update on a non-empty
     * result, but it writes the SSR keys and files and reports under the valid_ssr and invalid_ssr
     * names.
     */
    private void dealSsrServers(List<VpnServer> serverList) {
        List<VpnServer> source;
        if (serverList == null || serverList.isEmpty()) {
            if (VpnUserState.ssrServersCache != null) {
                VpnUserState.ssrServersCache.clear();
            }
            if (VpnUserState.ssrServers != null) {
                VpnUserState.ssrServers.clear();
            }
            return;
        }
        try {
            source = new ArrayList<>(serverList.size());
            for (VpnServer vpnServer : serverList) {
                source.add(vpnServer.clone());
            }
        } catch (Exception e) {
            DeviceInfo.reportError(e);
            source = serverList;
        }

        String protocol = "ssr";
        STEP stepStart = STEP.STEP_PING_SERVER_SSR;
        setStep(stepStart);
        reportStep(stepStart, "count", String.valueOf(serverList.size()));
        Logger.info("TAG-ping-server", "STEP_PING_SERVER_SSR: server count=" + serverList.size());

        List<VpnServer> validList = new ArrayList<>();
        List<VpnServer> missedList = new ArrayList<>();
        JSONArray invalidArray = new JSONArray();
        JSONArray validArray = new JSONArray();
        List<VpnServer> pingResults = pingProbeAndNormal(serverList);
        dealServersAfterPing(pingResults, validList, missedList, invalidArray, validArray);

        if (validList.isEmpty()) {
            reportStep(STEP.STEP_PING_SERVER_ERROR_SSR, "count", "0");
        } else {
            reportStep(STEP.STEP_PING_SERVER_SUCCESS_SSR, "count", String.valueOf(validList.size()));
        }

        List<VpnServer> servers;
        if (validList.size() == 0 && missedList.size() > 0) {
            Logger.debug("api-server-list-new", "SSR 全 ping 不通，补救措施：返回原始列表");
            for (int i = 0; i < source.size(); ++i) {
                source.get(i).delay = 500;
            }
            servers = source;
        } else {
            servers = validList;
        }

        Collections.sort(servers);
        String failedKey = "server_failed_time" + "_ssr";
        String failedFile = "server_failed" + "_ssr" + ".ser";
        if (!DateUtils.isToday(VpnSettings.getLongValue(context, failedKey))) {
            VpnSettings.setLongValue(context, failedKey, System.currentTimeMillis());
            String filePath = VpnHelper.getFilePath(context, failedFile);
            try {
                EncryptedFileUtils.encryptStringToFile(filePath, invalidArray.toString(), "UTF-8",
                        NativeUtils.getLocalCipherKey(context));
            } catch (Throwable t) {
            }
        }

        try {
            if (reportJson == null) {
                reportJson = new JSONObject();
                reportJson.put("country", DeviceInfo.getRegion(context));
                reportJson.put("app_type", VpnHelper.getAppType(context));
                reportJson.put("network", DeviceInfo.getNetworkInfo(context));
            }
            reportJson.put("valid_ssr", validArray);
            reportJson.put("invalid_ssr", invalidArray);
        } catch (Exception e) {
            reportJson = null;
        }

        if (isVipMode) {
            VpnUserState.ssrServersCache = servers;
        } else {
            VpnUserState.ssrServers = servers;
        }

        if (servers.isEmpty()) {
            setStep(STEP.STEP_PING_SERVER_ERROR_SSR);
        } else {
            BypassManager.getInstance().updateAclFile(context);
            setStep(STEP.STEP_PING_SERVER_SUCCESS_SSR);
        }

        if (TextUtils.equals(VpnAgent.getInstance(context).getCurrentProtocol(), protocol)) {
            VpnSettings.setValidServersVersionCode(context, DeviceInfo.getVersionCode(context));
            if (servers.size() > 0) {
                VpnSettings.setKeyPingServerTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * WireGuard servers are not cloned and have no fallback. Only servers that answered are kept,
     * and their configs are refreshed. They become VpnUserState.wgServers whatever the mode, as in
     * mergeWgServers.
     */
    private void dealWgServers(List<VpnServer> serverList) {
        if (serverList == null || serverList.isEmpty()) {
            if (VpnUserState.wgServersCache != null) {
                VpnUserState.wgServersCache.clear();
            }
            if (VpnUserState.wgServers != null) {
                VpnUserState.wgServers.clear();
            }
            return;
        }

        String protocol = "wg";
        STEP stepStart = STEP.STEP_PING_SERVER_WG;
        setStep(stepStart);
        reportStep(stepStart, "count", String.valueOf(serverList.size()));
        Logger.info("TAG-ping-server", "STEP_PING_SERVER_WG: server count=" + serverList.size());

        List<VpnServer> validList = new ArrayList<>();
        List<VpnServer> missedList = new ArrayList<>();
        JSONArray invalidArray = new JSONArray();
        JSONArray validArray = new JSONArray();
        List<VpnServer> pingResults = pingProbeAndNormal(serverList);
        dealServersAfterPing(pingResults, validList, missedList, invalidArray, validArray);

        // Unlike the other deal* methods, the result step is broadcast before it is reported, and
        // WireGuard configs are refreshed only for servers that answered.
        if (validList.isEmpty()) {
            STEP stepResult = STEP.STEP_PING_SERVER_ERROR_WG;
            setStep(stepResult);
            reportStep(stepResult, "count", "0");
        } else {
            STEP stepResult = STEP.STEP_PING_SERVER_SUCCESS_WG;
            setStep(stepResult);
            reportStep(stepResult, "count", String.valueOf(validList.size()));
            WireGuardConfigs.refreshConfigs(context, validList);
        }
        // Replaced even when empty, so an unanswered ping run leaves no WireGuard servers; the
        // list is not sorted here.
        VpnUserState.wgServers = validList;

        if (TextUtils.equals(VpnAgent.getInstance(context).getCurrentProtocol(), protocol)) {
            VpnSettings.setValidServersVersionCode(context, DeviceInfo.getVersionCode(context));
            if (validList.size() > 0) {
                VpnSettings.setKeyPingServerTime(context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Decodes an API body whose ports and host IPs are encoded with a request digest. No digest
     * leaves the body unchanged. A digest that fails to decrypt raises an exception, which
     * fetchFromApi catches and answers with null. Removing the key afterwards means the copy
     * cached by fetchFromApi holds decoded values and no digest.
     */
    private void decodeRequestDigest(JSONObject bodyJson) throws JSONException {
        String digest = bodyJson.optString("request_digest");
        if (TextUtils.isEmpty((CharSequence) digest)) {
            return;
        }
        digest = this.decryptDigest(this.context, digest);
        if (TextUtils.isEmpty(digest)) {
            throw new NullPointerException("null request digest");
        }
        this.decodeServerPorts(digest, bodyJson, false);
        if (bodyJson.has("vip_config")) {
            this.decodeServerPorts(digest, bodyJson, true);
        }
        bodyJson.remove("request_digest");
    }

    /**
     * The digest must parse as a decimal int, or NumberFormatException ends the decode.
     * getJSONObject requires the openvpn object to contain prior_ports. Example for ports: digest
     * 123456 gives mask 456, and an encoded port 1306 becomes 1306 ^ 456 = 1234.
     */
    private void decodeServerPorts(String digest, JSONObject bodyJson, boolean vip) throws JSONException {
        JSONObject config = bodyJson.getJSONObject(vip ? "vip_config" : "config");
        int digestValue = Integer.parseInt(digest);
        if (config.has("openvpn")) {
            JSONObject priorPorts = config.getJSONObject("openvpn").getJSONObject("prior_ports");
            // ports arrive XOR-ed with the last three digits of the digest
            int portMask = digestValue % 1000;
            JSONArray udpPorts = priorPorts.optJSONArray("udp");
            if (udpPorts != null && udpPorts.length() > 0) {
                for (int i = 0; i < udpPorts.length(); ++i) {
                    udpPorts.put(i, udpPorts.optInt(i, 0) ^ portMask);
                }
            }
            // The prior-ports key is decrypted like the digest and replaced in place; an empty
            // result aborts the decode before the TCP ports are touched.
            String obscureKey = this.decryptDigest(this.context, priorPorts.optString("obscure-key"));
            if (TextUtils.isEmpty(obscureKey)) {
                throw new NullPointerException("null obscure key");
            }
            priorPorts.put("obscure-key", obscureKey);
            JSONArray tcpPorts = priorPorts.optJSONArray("tcp");
            if (tcpPorts != null && tcpPorts.length() > 0) {
                for (int i = 0; i < tcpPorts.length(); ++i) {
                    tcpPorts.put(i, tcpPorts.optInt(i, 0) ^ portMask);
                }
            }
        }
        JSONArray servers = bodyJson.optJSONArray(vip ? "vip_servers" : "servers");
        if (servers != null && servers.length() > 0) {
            for (int i = 0; i < servers.length(); ++i) {
                JSONObject serverJson = servers.getJSONObject(i);
                // host IP arrives as a number XOR-ed with the digest
                long ip = serverJson.optLong("host_ip", 0L) ^ digestValue;
                // The decoded value is written as dotted IPv4, high byte first. Example: digest
                // 100 and host_ip 167772261 (0x0A000065) give 0x0A000001, written as 10.0.0.1.
                serverJson.put("host_ip", (ip >> 24 & 0xffL) + "." + (ip >> 16 & 0xffL) + "." + (ip >> 8 & 0xffL) + "." + (ip & 0xffL));
            }
        }
    }

    /**
     * Base64 flag 2 is NO_WRAP. The bytes are decrypted with the API header key and read as UTF-8;
     * empty input or a failed decrypt returns null.
     */
    private String decryptDigest(Context context, String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }
        byte[] decrypted = CryptoUtils.decryptBytes24(Base64.decode(encoded, 2), NativeUtils.getApiHeaderKey(context));
        if (decrypted != null) {
            try {
                return new String(decrypted, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                DeviceInfo.reportError(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Picks free servers of one protocol by load and, when VIP mode or VIP is active, puts VIP
     * picks in front, then dedupes. Since the dedupe goes through a HashMap, the final order is
     * not the insertion order.
     */
    private List<VpnServer> filterServers(List<VpnServer> serverList, String protocol) {
        List<VpnServer> result = new ArrayList<>(serverList);
        List<VpnServer> finalServers = new ArrayList<>(this.pickServersByLoad(result, protocol, ServerConfig.getServerMaxCountInArea(), false));
        if (this.isVipMode || VpnUserState.isVipActive()) {
            finalServers.addAll(0, this.pickServersByLoad(result, protocol, ServerConfig.getServerMaxCountInArea(), true));
        }
        return this.dedupeServers(finalServers);
    }

    /**
     * Returns the ports array when present and non-empty, otherwise a one-element array from
     * "port", defaulting to 500. Example: {"ports": []} with "port" 0 or absent gives [500]; a
     * null or empty object gives null.
     */
    private JSONArray getLocalPorts(JSONObject object) {
        if (object == null || object.length() == 0) {
            return null;
        }
        JSONArray ports = object.optJSONArray("ports");
        if (ports == null || ports.length() == 0) {
            Logger.debug("api-server-list", "No 'ports', check 'port'");
            int port = object.optInt("port");
            if (port == 0) {
                Logger.debug("api-server-list", "No 'port', default 500");
                port = 500;
            }
            ports = new JSONArray();
            ports.put(port);
        }
        return ports;
    }


    /**
     * Groups servers of one protocol and tier by VpnHelper.getServerKey, sorts each group by
     * descending load, and picks up to maxCount per group. Protocols other than the five known
     * ones yield an empty list.
     */
    private List<VpnServer> pickServersByLoad(List<VpnServer> allServers, final String protocol, int maxCount, boolean vip) {
        HashMap<String, List<VpnServer>> hashMap = new HashMap<>();
        for (VpnServer vpnServer : allServers) {
            if (vpnServer.isVipServer != vip || !TextUtils.equals(vpnServer.protocol, protocol)) continue;
            String key = VpnHelper.getServerKey(vpnServer);
            if (!hashMap.containsKey(key)) {
                hashMap.put(key, new ArrayList<VpnServer>());
            }
            hashMap.get(key).add(vpnServer);
        }
        JSONObject shuffleConfig = RemoteConfigManager.getInstance().getOnlineJsonOnly("shuffle_config");
        // Defaults without remote config are 200, 150 and 100, but when the config exists any
        // missing key defaults to 1000. Example: a config with only "enable" raises all three
        // thresholds to 1000.
        int enable = 1;
        int fineMinPoint1 = 200;
        int fineMinPoint2 = 150;
        int recommendLowPoint = 100;
        if (shuffleConfig != null) {
            enable = shuffleConfig.optInt("enable", 1);
            fineMinPoint1 = shuffleConfig.optInt("nFineMinPoint1", 1000);
            fineMinPoint2 = shuffleConfig.optInt("nFineMinPoint2", 1000);
            recommendLowPoint = shuffleConfig.optInt("nRecommendLowPoint", 1000);
            Logger.debug("shuffleS", "nRecommendLowPoint = %d  nFineMinPoint1 = %d  nFineMinPoint2 = %d", recommendLowPoint, fineMinPoint1, fineMinPoint2);
        } else {
            Logger.debug("shuffleS", "firebase load error");
        }
        // highest load first
        Comparator<VpnServer> comparator = new Comparator<VpnServer>(){

            public int compareByLoad(VpnServer x, VpnServer y) {
                int xLoad = x.load;
                int yLoad = y.load;
                if (xLoad > yLoad) {
                    return -1;
                }
                if (xLoad < yLoad) {
                    return 1;
                }
                return 0;
            }

            @Override
            public int compare(VpnServer x, VpnServer y) {
                return compareByLoad(x, y);
            }
        };
        ArrayList<VpnServer> picked = new ArrayList<VpnServer>();
        if (!(!TextUtils.equals(protocol, "ipsec") && !TextUtils.equals(protocol, "ssr") && !TextUtils.equals(protocol, "issr") && !TextUtils.equals(protocol, "ov") && !TextUtils.equals(protocol, "wg"))) {
            for (List<VpnServer> list : hashMap.values()) {
                Collections.sort(list, comparator);
                if (enable == 1) {
                    this.sortAndPick(recommendLowPoint, fineMinPoint1, fineMinPoint2, list, picked, maxCount);
                    continue;
                }
                // With shuffling disabled, each group simply contributes its maxCount highest-load
                // servers.
                picked.addAll(list.subList(0, Math.min(maxCount, list.size())));
            }
        }
        return picked;
    }

    /**
     * Tries the sources in a fixed order and stops at the first non-null list. The API is tried
     * only for an activated user, and the builtin and online sources mark the run as fallback.
     * Each hit records its source name and broadcasts and reports its step. A null or empty final
     * list gives the failed step; otherwise areas are saved and success is reported.
     * AuthorizeException from the API propagates.
     */
    private List<VpnServer> fetchServerList() throws AuthorizeException {
        STEP step = STEP.STEP_GET_SERVER;
        this.setStep(step);
        this.reportStep(step, null, null);
        Logger.warn("api-server-list", "get server list");
        List<VpnServer> serverList = null;
        // Block-test parse errors are only logged, so the normal sources still get their turn.
        if (BlockTestManager.isInTestPeriod(this.context)) {
            Logger.debug("TAG-BlockTestManager", "getServers from block test group");
            String blockTestServers = RemoteConfigManager.getInstance().getConfigFromStore(this.context, "ac_vpn_default_servers_for_block_test");
            if (!TextUtils.isEmpty((CharSequence) blockTestServers)) {
                try {
                    JSONObject jsonObject = new JSONObject(blockTestServers);
                    this.saveUserGroup(jsonObject);
                    serverList = this.parseServers(jsonObject);
                } catch (Exception e) {
                    Logger.error("TAG-ping-server", "blockTestServersStr Exception: " + e.getMessage());
                }
            } else {
                Logger.debug("TAG-BlockTestManager", "blockTestServersStr empty, go next server source");
            }
        }
        if (serverList == null && VpnUserState.userInfo != null && VpnUserState.userInfo.userId > 0) {
            serverList = this.fetchFromApi(VpnUserState.userInfo);
            if (serverList != null) {
                step = STEP.STEP_GET_SERVER_FROM_API;
                Logger.warn("api-server-list", "get server list from api %d", serverList.size());
                VpnSettings.setServerListSource(this.context, "api");
                this.setStep(step);
                this.reportStep(step, "count", String.valueOf(serverList.size()));
            }
        }
        if (serverList == null && (serverList = this.loadCachedServers()) != null) {
            step = STEP.STEP_GET_SERVER_FROM_CACHE;
            Logger.warn("api-server-list", "get server list from cache %d", serverList.size());
            VpnSettings.setServerListSource(this.context, "cache");
            this.setStep(step);
            this.reportStep(step, "count", String.valueOf(serverList.size()));
        }
        if (serverList == null) {
            // Marked before trying, so even a failed builtin load keeps the cache from being
            // flushed later in run.
            this.fromFallback = true;
            serverList = this.loadBuiltinServers();
            if (serverList != null) {
                step = STEP.STEP_GET_SERVER_FROM_APK;
                Logger.warn("api-server-list", "get server list from build-in %d", serverList.size());
                VpnSettings.setServerListSource(this.context, "default");
                this.setStep(step);
                this.reportStep(step, "count", String.valueOf(serverList.size()));
            }
        }
        if (serverList == null) {
            this.fromFallback = true;
            serverList = this.loadOnlineServers();
            if (serverList != null) {
                step = STEP.STEP_GET_SERVER_ONLINE;
                Logger.warn("api-server-list", "get server list from online %d", serverList.size());
                VpnSettings.setServerListSource(this.context, "firebase");
                this.setStep(step);
                this.reportStep(step, "count", String.valueOf(serverList.size()));
            }
        }
        if (serverList == null || serverList.isEmpty()) {
            step = STEP.STEP_GET_SERVER_FAILED;
            Logger.warn("api-server-list", "get server list error");
            this.setStep(step);
            this.reportStep(step, "count", String.valueOf(0));
        } else {
            step = STEP.STEP_GET_SERVER_SUCCESS;
            VpnHelper.saveServerAreas(this.context, serverList);
            this.setStep(step);
            this.reportStep(step, "count", String.valueOf(serverList.size()));
            Logger.info("api-server-list", "GET_SERVER_SUCCESS: server count=" + serverList.size());
        }
        return serverList;
    }

    /**
     * Requests the list from the API with user, region, VIP state and the enabled protocol codes.
     * It stores ban and user data and removes those keys, decodes the digest, parses, and caches
     * the body encrypted. Empty responses, decode failures, empty parses and any exception give
     * null, so the next source is tried; AuthorizeException is rethrown.
     */
    private List<VpnServer> fetchFromApi(UserInfo userInfo) throws AuthorizeException {
        try {
            ReqServersListBean reqServersListBean = new ReqServersListBean();
            reqServersListBean.setUserId(userInfo.userId).setCountry(DeviceInfo.getRegion(this.context)).setIsVip(VpnUserState.isVipActive()).setUserIp(VpnUserState.userToken).setUserSegment(ServerConfig.getSegment()).setActivatedAt(userInfo.activatedAt).setOsLang(Locale.getDefault().toString()).setImsi(DeviceInfo.getSimOperator(this.context));
            ArrayList<Integer> protocols = new ArrayList<Integer>(5);
            if (VpnHelper.isOpenVpnEnabled(this.context)) {
                protocols.add(3);
            }
            if (VpnHelper.isStrongswanEnabled(this.context)) {
                protocols.add(4);
            }
            if (VpnHelper.isSsrEnabled(this.context)) {
                // The SSR switch enables both SSR (16) and iSSR (512) in the request.
                protocols.add(16);
                protocols.add(512);
            }
            if (VpnHelper.isWireguardEnabled(this.context)) {
                protocols.add(128);
            }
            reqServersListBean.setProtocols(protocols);
            String reqJson = JsonUtil.toJson2(reqServersListBean);
            Logger.debug("api-server-list", "reqJson = %s", reqJson);
            this.reportStep(STEP.STEP_GET_SERVER_FROM_API_START, null, null);
            String result = MainApiDelegate.getServers(this.context, reqJson);
            if (TextUtils.isEmpty((CharSequence) result)) {
                return null;
            }
            // The full response body is formatted only when level 3 logging is on.
            if (Logger.isLoggable(3)) {
                Logger.debug("api-server-list", String.format(Locale.US, "getServerList result: %s", result));
            }
            JSONObject jsonObject = new JSONObject(result);
            int freeBanned = jsonObject.optInt("free_banned", 0);
            int iapBanned = jsonObject.optInt("iap_banned", 0);
            int vipBanned = jsonObject.optInt("vip_banned", 0);
            VpnSettings.setFreeBanned(this.context, freeBanned);
            VpnSettings.setIapBanned(this.context, iapBanned);
            VpnSettings.setVipBanned(this.context, vipBanned);
            VpnSettings.setBannedType(this.context, jsonObject.optInt("banned_type"));
            VpnSettings.setBannedMessage(this.context, jsonObject.optString("banned_message"));
            this.saveUserGroup(jsonObject);
            VpnSettings.setServerListAtMs(this.context, jsonObject.optLong("serverlist_at_ms"));
            String userIp = jsonObject.optString("user_ip");
            if (!TextUtils.isEmpty((CharSequence) userIp)) {
                VpnSettings.setUserIp(this.context, userIp);
            }
            Logger.warn("api-server-list", "userIp %s", userIp);
            // Removed before parsing and caching, so the stored copy carries no ban flags or user
            // IP.
            jsonObject.remove("free_banned");
            jsonObject.remove("iap_banned");
            jsonObject.remove("vip_banned");
            jsonObject.remove("user_ip");
            try {
                this.decodeRequestDigest(jsonObject);
            }
            catch (Throwable throwable) {
                DeviceInfo.reportError(throwable);
                return null;
            }
            List<VpnServer> servers = this.parseServers(jsonObject);
            if (servers.isEmpty()) {
                return null;
            }
            String filePath = VpnHelper.getFilePath(this.context, "server_offline.ser");
            // Overwrites server_load with 500 in the JSON only after parsing, so the servers
            // returned now keep their real loads, while lists later read from the cache all start
            // at load 500.
            this.setServerLoad(jsonObject.optJSONArray("servers"));
            this.setServerLoad(jsonObject.optJSONArray("vip_servers"));
            EncryptedFileUtils.encryptStringToFile(filePath, jsonObject.toString(), "UTF-8", NativeUtils.getLocalCipherKey(this.context));
            VpnSettings.setCacheServerVersionCode(this.context, DeviceInfo.getVersionCode(this.context));
            VpnSettings.setServerListTime(this.context, System.currentTimeMillis());
            return servers;
        }
        catch (AuthorizeException e) {
            e.printStackTrace();
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the encrypted server asset bundled with the app; any failure or an empty parse gives
     * null. The user group from the asset is saved even if parsing then fails.
     */
    private List<VpnServer> loadBuiltinServers() {
        List<VpnServer> servers;
        try {
            String content = EncryptedFileUtils.decryptAssetFile(this.context, "server_offline.ser", NativeUtils.getLocalCipherKey(this.context));
            if (content == null) {
                return null;
            }
            JSONObject jsonObject = new JSONObject(content);
            this.saveUserGroup(jsonObject);
            servers = this.parseServers(jsonObject);
        }
        catch (Throwable t) {
            return null;
        }
        if (servers.isEmpty()) {
            return null;
        }
        return servers;
    }

    /**
     * Reads the encrypted cache written by fetchFromApi. It is skipped when the app version is
     * newer than the one that wrote it and the region is in the mandatory list. A missing file,
     * empty content, failure or empty parse gives null; success sets fromCache.
     */
    private List<VpnServer> loadCachedServers() {
        try {
            int cachedVersion = VpnSettings.getCacheServerVersionCode(this.context);
            if (DeviceInfo.getVersionCode(this.context) > cachedVersion && this.isMandatoryApkServer()) {
                return null;
            }
            String filePath = VpnHelper.getFilePath(this.context, "server_offline.ser");
            if (!new File(filePath).exists()) {
                return null;
            }
            String content = EncryptedFileUtils.decryptFileToString(filePath, "UTF-8", NativeUtils.getLocalCipherKey(this.context));
            if (TextUtils.isEmpty((CharSequence) content)) {
                return null;
            }
            List<VpnServer> servers = this.parseServers(new JSONObject(content));
            if (servers.isEmpty()) {
                return null;
            }
            this.fromCache = true;
            return servers;
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Parses the online_servers remote config; an absent config, an exception or an empty list
     * gives null.
     */
    private List<VpnServer> loadOnlineServers() {
        JSONObject jsonObject = RemoteConfigManager.getInstance().getOnlineJsonOnly("online_servers");
        if (jsonObject != null) {
            try {
                List<VpnServer> list = this.parseServers(jsonObject);
                if (!list.isEmpty()) return list;
                return null;
            }
            catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private List<VpnServer> dedupeServers(List<VpnServer> servers) {
        HashMap<String, VpnServer> uniqueMap = new HashMap<>();
        for (VpnServer server : servers) {
            String key = server.host + server.area;
            uniqueMap.put(key, server);
        }
        return new ArrayList<>(uniqueMap.values());
    }

    /**
     * Checks the OpenVPN list of the current mode only: true when it is null, empty or has no VIP
     * server, which makes a pending rerun request proceed.
     */
    private boolean hasNoVipServer() {
        List<VpnServer> allServers;
        if (this.isVipMode) {
            allServers = VpnUserState.ovServersCache;
        } else {
            allServers = VpnUserState.ovServers;
        }
        if (allServers == null || allServers.isEmpty()) {
            return true;
        }
        for (VpnServer vpnServer : allServers) {
            if (!vpnServer.isVipServer) continue;
            return false;
        }
        return true;
    }

    /**
     * True when the mandatory_apk_servers_config countries contain the device region, compared
     * case-insensitively. A missing config, a missing countries array or any JSONException gives
     * false.
     */
    private boolean isMandatoryApkServer() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("mandatory_apk_servers_config");
        if (config != null) {
            try {
                String region = DeviceInfo.getRegion(this.context);
                JSONArray countries = config.getJSONArray("countries");
                if (countries != null) {
                    for (int i = 0; i < countries.length(); ++i) {
                        String country = countries.getString(i);
                        if (TextUtils.isEmpty(country) || !country.equalsIgnoreCase(region)) continue;
                        return true;
                    }
                }
            }
            catch (JSONException e) {}
        }
        return false;
    }

    /**
     * Debug dump of the IPSec, OpenVPN, SSR and iSSR lists; WireGuard servers are not printed.
     * Each getter is called again on every loop step.
     */
    private void logPingResults() {
        int n;
        VpnServer vpnServer;
        if (!Logger.isLoggable(3)) {
            return;
        }
        for (n = 0; n < VpnUserState.getIpsecServers(this.context).size(); ++n) {
            vpnServer = (VpnServer) VpnUserState.getIpsecServers(this.context).get(n);
            Logger.debug("api-server-list-new", "ping res: ipsecServers (%d): area:%s host:%s delay:%d load:%d score:%d", n, vpnServer.country + vpnServer.area, vpnServer.host, vpnServer.delay, vpnServer.load, vpnServer.getScore());
        }
        for (n = 0; n < VpnUserState.getOvServers(this.context).size(); ++n) {
            vpnServer = (VpnServer) VpnUserState.getOvServers(this.context).get(n);
            Logger.debug("api-server-list-new", "ping res: OVServers (%d): area:%s host:%s delay:%d load:%d score:%d", n, vpnServer.country + vpnServer.area, vpnServer.host, vpnServer.delay, vpnServer.load, vpnServer.getScore());
        }
        for (n = 0; n < VpnUserState.getSsrServers(this.context, false).size(); ++n) {
            vpnServer = (VpnServer) VpnUserState.getSsrServers(this.context, false).get(n);
            Logger.debug("api-server-list-new", "ping res: SSRServers (%d): area:%s host:%s delay:%d load:%d score:%d", n, vpnServer.country + vpnServer.area, vpnServer.host, vpnServer.delay, vpnServer.load, vpnServer.getScore());
        }
        for (n = 0; n < VpnUserState.getSsrServers(this.context, true).size(); ++n) {
            vpnServer = (VpnServer) VpnUserState.getSsrServers(this.context, true).get(n);
            Logger.debug("api-server-list-new", "ping res: ISSRServers (%d): area:%s host:%s delay:%d load:%d score:%d", n, vpnServer.country + vpnServer.area, vpnServer.host, vpnServer.delay, vpnServer.load, vpnServer.getScore());
        }
    }

    /**
     * Builds servers of one tier from a JSON array. Disabled service types, empty hosts, OpenVPN
     * servers without config, and IPSec servers that are not ready or have no ports are skipped;
     * other unknown types are dropped silently. Ports depend on the protocol. Domains found in
     * xray outbounds are resolved at the end.
     */
    private ArrayList<VpnServer> parseServerArray(JSONArray jsonArray, ServerType serverType) throws JSONException {
        ArrayList<VpnServer> servers = new ArrayList<VpnServer>();
        if (jsonArray == null || jsonArray.length() == 0) {
            return servers;
        }
        // IPSec servers are usable only with saved EAP credentials
        boolean ipsecReady = VpnHelper.isStrongswanEnabled(this.context) && !TextUtils.isEmpty((CharSequence) VpnSettings.getEapUser(this.context)) && !TextUtils.isEmpty((CharSequence) VpnSettings.getEapPassword(this.context));
        boolean wgEnabled = VpnHelper.isWireguardEnabled(this.context);
        // Plugins are considered in the order xray, then vest or wis, so an enabled xray outbound
        // wins over a plugins entry.
        List<String> enabledPlugins = new ArrayList<String>();
        if (VpnHelper.isWisPluginEnabled(this.context)) {
            enabledPlugins.add("wis");
        }
        if (VpnHelper.isVestEnabled(this.context)) {
            enabledPlugins.add("vest");
        }
        if (VpnHelper.isXrayEnabled(this.context)) {
            enabledPlugins.add("xray");
        }
        ArrayList<String> pluginDomains = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject serverJson = jsonArray.optJSONObject(i);
            int serviceType = serverJson.optInt("service_type", -1);
            if (!VpnHelper.isProtocolEnabled(this.context, serviceType)) continue;
            VpnServer vpnServer = new VpnServer(serverJson.optString("country"));
            // The host_ip decoded by decodeServerPorts takes precedence over the plain host.
            String host = serverJson.optString("host_ip");
            if (TextUtils.isEmpty(host)) {
                host = serverJson.optString("host");
            }
            if (TextUtils.isEmpty(host)) continue;
            vpnServer.host = host;
            // An explicit -1 counts as missing too; the fallback "load" key defaults to 0, which
            // later keeps an unanswered server out of the ping fallback.
            int load = serverJson.optInt("server_load", -1);
            if (load == -1) {
                load = serverJson.optInt("load");
            }
            vpnServer.load = load;
            JSONObject serviceConfig = serverJson.optJSONObject("service_config");
            if (serviceConfig != null) {
                JSONArray ikeArray = serviceConfig.optJSONArray("ike");
                if (ikeArray != null && ikeArray.length() > 0) {
                    String ike = ikeArray.optString(0);
                    if (!TextUtils.isEmpty(ike)) {
                        vpnServer.ike = ike;
                    }
                }
                JSONArray espArray = serviceConfig.optJSONArray("esp");
                if (espArray != null && espArray.length() > 0) {
                    String esp = espArray.optString(0);
                    if (!TextUtils.isEmpty(esp)) {
                        vpnServer.esp = esp;
                    }
                }
            }
            JSONArray probes = serverJson.optJSONArray("probes");
            if (probes != null) {
                vpnServer.probePorts.parse(probes);
            }
            // Every tier except FREE, including the VIP tier used for special servers, counts as
            // VIP and reads the VIP global config.
            vpnServer.isVipServer = serverType != ServerType.FREE;
            vpnServer.serverType = serverType;
            vpnServer.area = serverJson.optString("city");
            vpnServer.is_promoting = serverJson.optInt("is_promoting");
            if (serverJson.optInt("is_recommend", 0) == 1) {
                vpnServer.recommendType = RecommendType.LEVEL_1;
            } else {
                vpnServer.recommendType = RecommendType.LEVEL_0;
            }
            JSONObject globalConfig = vpnServer.isVipServer ? this.vipConfig : this.freeConfig;
            if (serviceType == 3) {
                vpnServer.protocol = "ov";
                JSONObject ovConfig = serverJson.optJSONObject("config");
                if (ovConfig == null && globalConfig != null) {
                    ovConfig = globalConfig.optJSONObject("openvpn");
                }
                if (ovConfig == null) continue;
                String plugin = "";
                String pluginType = "";
                JSONArray outbounds;
                if (enabledPlugins.contains("xray") && serviceConfig != null && (outbounds = serviceConfig.optJSONArray("xray_plugin_outbounds")) != null) {
                    plugin = outbounds.toString();
                    // the quoted value after "address" is the outbound server
                    int start = plugin.indexOf("\"", plugin.indexOf("address") + 9) + 1;
                    int end = plugin.indexOf("\"", start);
                    if (start > 0 && end > 0) {
                        String address = plugin.substring(start, end);
                        if (!Patterns.IP_ADDRESS.matcher(address).find()) {
                            pluginDomains.add(address);
                        }
                    }
                    pluginType = "xray";
                }
                if (TextUtils.isEmpty(pluginType) && (enabledPlugins.contains("vest") || enabledPlugins.contains("wis"))) {
                    JSONArray plugins = serverJson.optJSONArray("plugins");
                    if (plugins != null && plugins.length() > 0) {
                        plugin = plugins.optString(0);
                        // Only the first plugins entry is checked; one matching neither marker
                        // leaves the type empty, and plain ports are used.
                        if (plugin.contains("simple-obfs")) {
                            pluginType = "wis";
                        } else if (plugin.contains("vest")) {
                            pluginType = "vest";
                        }
                    }
                }
                if (!this.addPluginPorts(vpnServer, ovConfig, plugin, pluginType, enabledPlugins)) {
                    this.addPortsFromConfig(vpnServer, ovConfig, "", "");
                }
                servers.add(vpnServer);
                continue;
            }
            if (serviceType == 4) {
                if (ipsecReady) {
                    vpnServer.protocol = "ipsec";
                    JSONArray ports = null;
                    if (serviceConfig != null) {
                        JSONArray ikeArray = serviceConfig.optJSONArray("ike");
                        if (ikeArray != null && ikeArray.length() > 0) {
                            String ike = ikeArray.optString(0);
                            if (!TextUtils.isEmpty(ike)) {
                                vpnServer.ike = ike;
                            }
                        }
                        JSONArray espArray = serviceConfig.optJSONArray("esp");
                        if (espArray != null && espArray.length() > 0) {
                            String esp = espArray.optString(0);
                            if (!TextUtils.isEmpty(esp)) {
                                vpnServer.esp = esp;
                            }
                        }
                        ports = this.getLocalPorts(serviceConfig);
                        Logger.debug("api-server-list", "IPSec local ports=" + ports);
                    }
                    if ((ports == null || ports.length() == 0) && globalConfig != null) {
                        // getJSONObject throws JSONException when the global config lacks an ipsec
                        // object, which ends the parse of this whole array.
                        ports = this.getLocalPorts(globalConfig.getJSONObject("ipsec"));
                        Logger.debug("api-server-list", "IPSec global ports=" + ports);
                    }
                    if (ports != null && ports.length() != 0) {
                        for (int j = 0; j < ports.length(); ++j) {
                            vpnServer.addPort(new DefaultPort(vpnServer.host, "udp", ports.optInt(j)));
                        }
                        servers.add(vpnServer);
                    }
                }
                continue;
            }
            // the last positive configured port also carries over to later non-positive ones
            int port = 8080;
            if (serviceType == 16 && AutoSwitchConfig.getNodeInfo(vpnServer.isVipServer, false).isValid()) {
                vpnServer.protocol = "ssr";
                SSRNodeInfo nodeInfo = AutoSwitchConfig.getNodeInfo(vpnServer.isVipServer, false);
                List<Integer> ports = nodeInfo.ports;
                if (!ListUtils.isEmpty(ports)) {
                    for (Integer configuredPort : ports) {
                        if (configuredPort.intValue() > 0) {
                            port = configuredPort;
                        }
                        nodeInfo.vpnPort = new DefaultPort(vpnServer.host, "tcp", port);
                        vpnServer.addPort(nodeInfo.vpnPort);
                    }
                } else if (nodeInfo.port > 0) {
                    nodeInfo.vpnPort = new DefaultPort(vpnServer.host, "tcp", nodeInfo.port);
                    vpnServer.addPort(nodeInfo.vpnPort);
                }
                servers.add(vpnServer);
            } else if (serviceType == 512 && AutoSwitchConfig.getNodeInfo(vpnServer.isVipServer, true).isValid()) {
                vpnServer.protocol = "issr";
                SSRNodeInfo nodeInfo = AutoSwitchConfig.getNodeInfo(vpnServer.isVipServer, true);
                List<Integer> ports = nodeInfo.ports;
                if (!ListUtils.isEmpty(ports)) {
                    for (Integer configuredPort : ports) {
                        if (configuredPort.intValue() > 0) {
                            port = configuredPort;
                        }
                        nodeInfo.vpnPort = new DefaultPort(vpnServer.host, "tcp", port);
                        vpnServer.addPort(nodeInfo.vpnPort);
                    }
                } else if (nodeInfo.port > 0) {
                    nodeInfo.vpnPort = new DefaultPort(vpnServer.host, "tcp", nodeInfo.port);
                    vpnServer.addPort(nodeInfo.vpnPort);
                }
                servers.add(vpnServer);
            } else if (serviceType == 128) {
                // Any WireGuard entry turns the stored WireGuard setting on, but the server is
                // kept only if WireGuard was enabled when parsing began.
                if (!VpnSettings.isWgEnabled(this.context)) {
                    VpnSettings.setWgEnabled(this.context, true);
                }
                if (wgEnabled) {
                    vpnServer.protocol = "wg";
                    vpnServer.addPort(new DefaultPort(vpnServer.host, "tcp", 80));
                    servers.add(vpnServer);
                }
            }
        }
        // Resolved after the loop; domains that do not resolve are skipped and leave no metadata
        // entry.
        for (String domain : pluginDomains) {
            String ip = VpnHelper.resolveDomainToIp(domain);
            if (TextUtils.isEmpty((CharSequence) ip)) continue;
            ACVpnService.metadata.put(domain, ip);
        }
        return servers;
    }

    /**
     * Parses tagged extra groups as VIP servers. Tags and icons are recorded in VpnUserState, and
     * each server's area gets an "@#tag" suffix, e.g. "Tokyo@#games", so a special server does not
     * share a dedupe key with the same host in the plain area. A JSON error skips only its group.
     */
    public ArrayList<VpnServer> parseSpecialServers(JSONArray array) {
        ArrayList<VpnServer> arrayList = new ArrayList<VpnServer>();
        if (array != null) {
            // Tags are cleared only when an ext array is present; a body without one keeps earlier
            // tags.
            VpnUserState.clearSpecialTags();
            Logger.debug("parseSpecialServers", "jsonArray: %s", array.toString());
            for (int i = 0; i < array.length(); ++i) {
                JSONObject jsonObject = array.optJSONObject(i);
                String tag = jsonObject.optString("tag");
                VpnUserState.addSpecialTag(tag);
                String icon = jsonObject.optString("icon");
                if (!(TextUtils.isEmpty(tag) || TextUtils.isEmpty(icon))) {
                    VpnUserState.extraParams.put(tag, icon);
                }
                JSONArray serverArray = jsonObject.optJSONArray("servers");
                if (serverArray == null) continue;
                try {
                    ArrayList<VpnServer> specialServers = this.parseServerArray(serverArray, ServerType.VIP);
                    Iterator<VpnServer> iterator = specialServers.iterator();
                    while (iterator.hasNext()) {
                        VpnServer vpnServer = iterator.next();
                        vpnServer.tag = tag;
                        vpnServer.imgUrl = icon;
                        vpnServer.area = String.format("%s@#%s", vpnServer.area, tag);
                    }
                    arrayList.addAll(specialServers);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return arrayList;
    }

    /**
     * Configs are applied before servers are parsed because parseServerArray reads the stored
     * global configs and EAP credentials. Without vip_config the free config is applied a second
     * time as the VIP config, e.g. a body with only "config" sets both.
     */
    private List<VpnServer> parseServers(JSONObject jsonObject) throws JSONException {
        this.lastTemplateId = null;
        if (jsonObject.has("config")) {
            this.applyConfig(jsonObject.optJSONObject("config"), false);
        }
        if (jsonObject.has("vip_config")) {
            this.applyConfig(jsonObject.optJSONObject("vip_config"), true);
        } else if (jsonObject.has("config")) {
            this.applyConfig(jsonObject.optJSONObject("config"), true);
        }
        JSONArray jsonArray = jsonObject.optJSONArray("servers");
        ArrayList<VpnServer> arrayList = this.parseServerArray(jsonArray, ServerType.FREE);
        if (jsonObject.has("vip_servers")) {
            jsonArray = jsonObject.optJSONArray("vip_servers");
            arrayList.addAll(this.parseServerArray(jsonArray, ServerType.VIP));
        }
        if (jsonObject.has("ext")) {
            arrayList.addAll(this.parseSpecialServers(jsonObject.optJSONArray("ext")));
        }
        return arrayList;
    }

    /**
     * Pings one homogeneous group in batches of 50, choosing the pinger from the first server.
     * Probe servers use ProbePinger with the configured UDP count and timeout, IPSec uses UDP, and
     * everything else uses TCP. Because the end index is clamped, every batch, including the last,
     * is then merged by protocol.
     */
    private void pingServers(List<VpnServer> httpServers) {
        if (httpServers == null || httpServers.isEmpty()) {
            Logger.error("TAG-ping-server", "pingServerImpl: servers empty, SKIP...");
            return;
        }
        // Callers pass lists split by pingProbeAndNormal, so the first server's probe flag and
        // protocol hold for the whole list.
        String protocol = httpServers.get(0).protocol;
        boolean isProbeMode = httpServers.get(0).probePorts.isValid();
        Logger.debug("TAG-ping-server", "pingServerImpl: %s %d servers(%s)", protocol, httpServers.size(), isProbeMode ? "probes" : "normal");
        int updCount = ServerConfig.getUpdPingTimes();
        int udpTimeout = ServerConfig.getUpdPingUnitDuration();
        for (int i = 0; i < httpServers.size(); i += 50) {
            int end = i + 50;
            if (end > httpServers.size()) {
                end = httpServers.size();
            }
            if (isProbeMode) {
                ProbePinger probePinger = new ProbePinger(this.pingSession, udpTimeout, updCount);
                probePinger.setServers(httpServers.subList(i, end));
                probePinger.start();
            } else if ("ipsec".equals(httpServers.get(0).protocol)) {
                UdpPinger udpPinger = new UdpPinger(this.pingSession);
                udpPinger.setServers(httpServers.subList(i, end));
                udpPinger.start();
            } else {
                TcpPinger tcpPinger = new TcpPinger(this.pingSession);
                tcpPinger.setServers(httpServers.subList(i, end), this.context);
                tcpPinger.start();
            }
            if (end > httpServers.size()) continue;
            if ("ov".equals(protocol)) {
                this.mergeOvServers(new ArrayList<VpnServer>(httpServers.subList(i, end)));
                continue;
            }
            if ("ipsec".equals(protocol)) {
                this.mergeIpsecServers(new ArrayList<VpnServer>(httpServers.subList(i, end)));
                continue;
            }
            if ("ssr".equals(protocol)) {
                this.mergeSsrServers(new ArrayList<VpnServer>(httpServers.subList(i, end)));
                continue;
            }
            if ("issr".equals(protocol)) {
                this.mergeIssrServers(new ArrayList<VpnServer>(httpServers.subList(i, end)));
                continue;
            }
            if ("wg".equals(protocol)) {
                this.mergeWgServers(new ArrayList<VpnServer>(httpServers.subList(i, end)));
            }
        }
    }

    /**
     * Splits servers by valid probes, pings probes first, and returns a new list of the same
     * objects with probe servers before the others.
     */
    private List<VpnServer> pingProbeAndNormal(List<VpnServer> serverList) {
        List<VpnServer> probeList = new ArrayList<>();
        List<VpnServer> normalList = new ArrayList<>();
        for (VpnServer vpnServer : serverList) {
            if (vpnServer.probePorts.isValid() ) {
                probeList.add(vpnServer);
                continue;
            }
            normalList.add(vpnServer);
        }
        Logger.debug("TAG-ping-server", "startPingProcess: %d probes servers, %d normal servers", probeList.size(), normalList.size());
        pingServers(probeList);
        pingServers(normalList);
        ArrayList<VpnServer> ret = new ArrayList<>();
        ret.addAll(probeList);
        ret.addAll(normalList);
        Logger.debug("TAG-ping-server", "ping finished. Deal servers delay...");
        return ret;
    }

    /**
     * Merges a pinged batch into the stored IPSec list of the current mode. If that list is empty
     * nothing is stored, so merges only update an existing list. Example: stored [A(h1), B(h2)]
     * and batch [A'(h1), C(h3)] give [A', B, C], then sorted. A new list is stored, leaving any
     * reader of the old reference unchanged.
     */
    private void mergeIpsecServers(List<VpnServer> connList) {
        VpnServer conn;
        List<VpnServer> list = new ArrayList<>(this.isVipMode ? VpnUserState.ipsecServersCache : VpnUserState.ipsecServers);
        if (list.isEmpty()) {
            return;
        }
        for (VpnServer vpnServer : connList) {
            boolean match = false;
            for (int i = 0; i < list.size(); ++i) {
                conn = list.get(i);
                if (!TextUtils.equals(vpnServer.host, conn.host)) continue;
                list.set(i, vpnServer);
                match = true;
                break;
            }
            if (match) continue;
            list.add(vpnServer);
        }
        Collections.sort(list);
        if (this.isVipMode) {
            VpnUserState.ipsecServersCache = list;
        } else {
            VpnUserState.ipsecServers = list;
        }
    }

    /**
     * Same merge as mergeIpsecServers for the OpenVPN lists; pingOvBatches and pingServers call it
     * between batches.
     */
    private void mergeOvServers(List<VpnServer> connList) {
        VpnServer conn;
        List<VpnServer> list = new ArrayList<>(this.isVipMode ? VpnUserState.ovServersCache : VpnUserState.ovServers);
        if (list.isEmpty()) {
            return;
        }
        for (VpnServer vpnServer : connList) {
            boolean match = false;
            for (int i = 0; i < list.size(); ++i) {
                conn = list.get(i);
                if (!TextUtils.equals(vpnServer.host, conn.host)) continue;
                list.set(i, vpnServer);
                match = true;
                break;
            }
            if (match) continue;
            list.add(vpnServer);
        }
        Collections.sort(list);
        if (this.isVipMode) {
            VpnUserState.ovServersCache = list;
        } else {
            VpnUserState.ovServers = list;
        }
    }

    /**
     * Same merge as mergeIpsecServers for the iSSR lists of the current mode.
     */
    private void mergeIssrServers(List<VpnServer> connList) {
        VpnServer conn;
        List<VpnServer> list = new ArrayList<>(this.isVipMode ? VpnUserState.issrServersCache : VpnUserState.issrServers);
        if (list.isEmpty()) {
            return;
        }
        for (VpnServer vpnServer : connList) {
            boolean match = false;
            for (int i = 0; i < list.size(); ++i) {
                conn = list.get(i);
                if (!TextUtils.equals(vpnServer.host, conn.host)) continue;
                list.set(i, vpnServer);
                match = true;
                break;
            }
            if (match) continue;
            list.add(vpnServer);
        }
        Collections.sort(list);
        if (this.isVipMode) {
            VpnUserState.issrServersCache = list;
        } else {
            VpnUserState.issrServers = list;
        }
    }

    /**
     * Same merge as mergeIpsecServers for the SSR lists of the current mode.
     */
    private void mergeSsrServers(List<VpnServer> connList) {
        VpnServer conn;
        List<VpnServer> list = new ArrayList<>(this.isVipMode ? VpnUserState.ssrServersCache : VpnUserState.ssrServers);
        if (list.isEmpty()) {
            return;
        }
        for (VpnServer vpnServer : connList) {
            boolean match = false;
            for (int i = 0; i < list.size(); ++i) {
                conn = list.get(i);
                if (!TextUtils.equals(vpnServer.host, conn.host)) continue;
                list.set(i, vpnServer);
                match = true;
                break;
            }
            if (match) continue;
            list.add(vpnServer);
        }
        Collections.sort(list);
        if (this.isVipMode) {
            VpnUserState.ssrServersCache = list;
        } else {
            VpnUserState.ssrServers = list;
        }
    }

    /**
     * Same merge for WireGuard, but always on the main list whatever the mode, matching
     * dealWgServers.
     */
    private void mergeWgServers(List<VpnServer> connList) {
        VpnServer conn;
        List<VpnServer> list = new ArrayList<>(VpnUserState.wgServers);
        if (list.isEmpty()) {
            return;
        }
        for (VpnServer vpnServer : connList) {
            boolean match = false;
            for (int i = 0; i < list.size(); ++i) {
                conn = list.get(i);
                if (!TextUtils.equals(vpnServer.host, conn.host)) continue;
                list.set(i, vpnServer);
                match = true;
                break;
            }
            if (match) continue;
            list.add(vpnServer);
        }
        Collections.sort(list);
        VpnUserState.wgServers = list;
    }

    // Retries when the server lists are modified concurrently
    private void flushServerCache() throws InterruptedException {
        // Makes up to six attempts, sleeping 40 ms after each of the first five failures; the
        // sixth ConcurrentModificationException is reported and the write is dropped. Other
        // exceptions, and an interrupt during sleep, go to run's handler.
        int attempts = 0;
        while (true) {
            attempts++;
            try {
                VpnHelper.writeServerCache(this.context);
            } catch (ConcurrentModificationException e) {
                if (attempts <= 5) {
                    Thread.sleep(40L);
                    continue;
                }
                DeviceInfo.reportError(e);
            }
            return;
        }
    }

    /**
     * Sends the ping report on the executor only when ping logging is enabled, a report exists and
     * an activated user is loaded.
     */
    private void reportResult() {
        if (ServerConfig.isPingLogEnabled(this.context) && this.reportJson != null && VpnUserState.userInfo != null && VpnUserState.userInfo.userId > 0) {
            PriorityExecutor.getInstance().execute(new PingResultTask(this.context, this.reportJson));
        }
    }

    /**
     * Attaches whole seconds since construction and sends the step event, plus an aggregate start,
     * fail or success event for any protocol's ping step. Negative elapsed time, as after a clock
     * change, or more than 120 seconds sends nothing. Example: at 125 s no event is sent.
     */
    private void reportStep(STEP step, String key, String value) {
        long secUsed;
        if (step == null || (secUsed = (System.currentTimeMillis() - this.startTimeMs) / 1000L) < 0L) {
            return;
        }
        if (secUsed > 120L) {
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sec_used", String.valueOf(secUsed));
        if (key != null && value != null) {
            map.put(key, value);
        }
        VpnAgent.getInstance(this.context).reportEventWithParams(step.mStepInfo, map);
        if (step != STEP.STEP_PING_SERVER && step != STEP.STEP_PING_SERVER_IPSEC && step != STEP.STEP_PING_SERVER_SSR && step != STEP.STEP_PING_SERVER_WG && step != STEP.STEP_PING_SERVER_ISSR) {
            if (step != STEP.STEP_PING_SERVER_ERROR && step != STEP.STEP_PING_SERVER_ERROR_IPSEC && step != STEP.STEP_PING_SERVER_ERROR_SSR && step != STEP.STEP_PING_SERVER_ERROR_WG && step != STEP.STEP_PING_SERVER_ERROR_ISSR) {
                if (step == STEP.STEP_PING_SERVER_SUCCESS || step == STEP.STEP_PING_SERVER_SUCCESS_IPSEC || step == STEP.STEP_PING_SERVER_SUCCESS_SSR || step == STEP.STEP_PING_SERVER_SUCCESS_WG || step == STEP.STEP_PING_SERVER_SUCCESS_ISSR) {
                    VpnAgent.getInstance(this.context).reportEventWithParams("vpn_3_ping_all_server_list_succ", map);
                }
            } else {
                VpnAgent.getInstance(this.context).reportEventWithParams("vpn_3_ping_all_server_list_fail", map);
            }
        } else {
            VpnAgent.getInstance(this.context).reportEventWithParams("vpn_3_ping_all_server_list_start", map);
        }
    }

    /**
     * Saves one flag per protocol: with VIP active, whether the list holds a VIP server; otherwise
     * whether it holds a free one. Example: VIP active and only free servers gives false. A null
     * list gives false.
     */
    private void notifyProtocolState(List<VpnServer> servers, String protocol) {
        boolean vip = false;
        boolean mix = false;
        if (VpnUserState.isVipActive()) {
            if (servers != null) {
                for (VpnServer s : servers) {
                    if (s == null) {
                        continue;
                    }
                    if (s.isVipServer) {
                        vip = true;
                    } else {
                        mix = true;
                    }
                    if (vip && mix) {
                        break;
                    }
                }
            }
            VpnAgent.getInstance(this.context).saveProtocolPreference(vip, protocol);
        } else {
            if (servers != null) {
                for (VpnServer s : servers) {
                    if (s == null) {
                        continue;
                    }
                    if (s.isVipServer) {
                        vip = true;
                    } else {
                        mix = true;
                    }
                    if (vip && mix) {
                        break;
                    }
                }
            }
            VpnAgent.getInstance(this.context).saveProtocolPreference(mix, protocol);
        }
    }

    /**
     * Saves the user group, reports it as a user property and refetches remote config. A builtin
     * group gets the app version appended, e.g. version 120 gives "builtin_ver_120". Called for
     * API, builtin and block-test bodies, not for cache or online ones.
     */
    private void saveUserGroup(JSONObject userConfig) {
        String userGroup;
        if (userConfig == null) {
            return;
        }
        userGroup = userConfig.optString("user_group", "");
        Logger.warn("api-server-list", "userGroup %s", userGroup);
        if ("builtin".equalsIgnoreCase(userGroup)) {
            userGroup = userGroup + "_ver_" + DeviceInfo.getVersionCode(this.context);
        }
        UserPropertyUtil.reportProperty(this.context, "user_group", userGroup);

        RemoteConfigManager.getInstance().reFetchConfig(this.context);
        VpnSettings.setUserGroup(this.context, userGroup);
    }

    /**
     * Sets server_load to 500 in place on every object entry of the array; non-object entries are
     * skipped.
     */
    private void setServerLoad(JSONArray jsonArray) {
        if (jsonArray == null || jsonArray.length() == 0) return;
        for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject json = jsonArray.optJSONObject(i);
            if (json == null) continue;
            try {
                json.put("server_load", 500);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits one load-sorted group into recommended, over-threshold-1, over-threshold-2 and other
     * buckets, then fills up to maxCount from them in that order. The first three are shuffled,
     * while "other" keeps the descending load order. The bucket names match the default
     * thresholds.
     */
    private void sortAndPick(int recommendLowPoint, int fineMinPoint1, int fineMinPoint2, List<VpnServer> sortList, List<VpnServer> out, int maxCount) {
        int k;
        String str = "";
        VpnServer server;

        boolean debug_global = Logger.isLoggable(3);

        if (debug_global) {
            String str1 = "";
            for (int i = 0; i < sortList.size(); ++i) {
                str1 = str1 + "  " + ((VpnServer) sortList.get(i)).host + ":"
                        + ((VpnServer) sortList.get(i)).load;
            }
            Logger.debug("shuffleS", "sortList ip&load:" + str1);
        }

        List<VpnServer> recommend_list = new ArrayList<>();
        List<VpnServer> over200_list = new ArrayList<>();
        List<VpnServer> over150_list = new ArrayList<>();
        List<VpnServer> other_list = new ArrayList<>();

        for (k = 0; k < sortList.size(); ++k) {
            server = sortList.get(k);
            // Example with defaults 100, 200, 150: recommended at load 300 goes to recommend; a
            // recommended server at load 50 falls through to the load checks and lands in other;
            // loads 250, 180 and 90 go to the next three buckets.
            if (server.recommendType == RecommendType.LEVEL_1 && server.load > recommendLowPoint) {
                recommend_list.add(server);
            } else if (server.load > fineMinPoint1) {
                over200_list.add(server);
            } else if (server.load > fineMinPoint2) {
                over150_list.add(server);
            } else {
                other_list.add(server);
            }
        }

        if (!recommend_list.isEmpty()) {
            Collections.shuffle(recommend_list);
        }

        if (!over200_list.isEmpty()) {
            Collections.shuffle(over200_list);
        }

        if (!over150_list.isEmpty()) {
            Collections.shuffle(over150_list);
        }

        Logger.debug("shuffleS", "listshuffleRecommend size:" + recommend_list.size());
        Logger.debug("shuffleS", "beyond 200 size:" + over200_list.size());
        Logger.debug("shuffleS", "beyond 150 size:" + over150_list.size());

        if (Logger.isLoggable(3)) {
            String str3 = "";
            for (k = 0; k < recommend_list.size(); ++k) {
                str3 = str3 + "  " + ((VpnServer) recommend_list.get(k)).host + ":"
                        + ((VpnServer) recommend_list.get(k)).load;
            }
            Logger.debug("shuffleS", "listshuffleRecommend ip&load:" + str3);
            String str4 = "";
            for (k = 0; k < over200_list.size(); ++k) {
                str4 = str4 + "  " + ((VpnServer) over200_list.get(k)).host + ":"
                        + ((VpnServer) over200_list.get(k)).load;
            }
            Logger.debug("shuffleS", "beyond 200 ip&load:" + str4);
            String str5 = "";
            for (k = 0; k < over150_list.size(); ++k) {
                str5 = str5 + "  " + ((VpnServer) over150_list.get(k)).host + ":"
                        + ((VpnServer) over150_list.get(k)).load;
            }
            Logger.debug("shuffleS", "beyond 150 ip&load:" + str5);
        }

        // out already holds picks from earlier groups, so counts are taken relative to its size
        // here. Example: maxCount 3, one recommended and four high-load servers give 1 + 2 picks,
        // and nothing from the later buckets.
        k = out.size();
        if (!recommend_list.isEmpty()) {
            out.addAll((Collection) recommend_list.subList(0, Math.min(maxCount, recommend_list.size())));
        }

        int added = out.size() - k;
        if (!over200_list.isEmpty() && added < maxCount) {
            out.addAll((Collection) over200_list.subList(0, Math.min(maxCount - added, over200_list.size())));
        }

        added = out.size() - k;
        if (!over150_list.isEmpty() && added < maxCount) {
            out.addAll((Collection) over150_list.subList(0, Math.min(maxCount - added, over150_list.size())));
        }

        added = out.size() - k;
        if (added < maxCount) {
            int min = sortList.size() - added;
            if (min > 0) {
                out.addAll((Collection) other_list.subList(0, Math.min(maxCount - added, other_list.size())));
            }
        }

        boolean islog = Logger.isLoggable(3);
        if (islog) {
            for (k = 0; k < out.size(); ++k) {
                str = str + "      " + ((VpnServer) out.get(k)).host + "  :  " + ((VpnServer) out.get(k)).load;
            }
            Logger.debug("shuffleS", "result ip&load:" + str);
        }
    }
    @Override
    public int getPriority() {
        // Exposes the enum's ordinal as the scheduling priority.
        return this.priority.ordinal();
    }

    @Override
    public void run() {
        // Runs the whole refresh: load the list from cache or fetch it, activating the user if
        // needed, then optionally filter and ping per protocol and publish the results. A broad
        // catch turns AuthorizeException into cleared caches and a fail step; other errors are
        // reported. At the end a rerun may start recursively, and the last call clears the flags
        // and sends the report.
        boolean needActivate;
        boolean authorizeFailed = false;
        this.fromCache = false;
        // Clearing resetFlag only when pinging keeps isPingDone false until this run's current
        // protocol is pinged.
        if (this.needPing) {
            VpnUserState.resetFlag = false;
        }
        lastRunStartMs.set(0L);
        running = true;
        try {
            // Without network nothing is loaded, but the finish step and the rerun check below
            // still run.
            if (DeviceInfo.isNetworkAvailable(this.context)) {
                Logger.debug("api-server-list-new", "run");
                List<VpnServer> list;
                if (!ServerConfig.isServerListCacheExpired(this.context)) {
                    Logger.debug("api-server-list-new", "use cache getServersFromCache");
                    list = this.loadCachedServers();
                    // When the fresh cache cannot be read, the list time is cleared and run is
                    // called again; that nested call does the remaining work and its own finishing
                    // steps, and this call returns without them.
                    if (list == null) {
                        Context context = this.context;
                        VpnSettings.setServerListTime(context, 0L);
                        run();
                        return;
                    }
                } else {
                    ServerConfig.resetPinglistTime();
                    Logger.debug("api-server-list-new", "");
                    UrlEngine.addBackupApiServer(this.context);
                    if (VpnUserState.userInfo == null || VpnUserState.userInfo.userId == 0L) {
                        needActivate = true;
                    } else {
                        needActivate = false;
                    }
                    // Activation happens first so fetchServerList can use the API. An already
                    // active user instead gets a remain query queued on the executor or, failing
                    // that condition, a user-name refresh.
                    if (needActivate) {
                        this.activate();
                    } else if (RemainQueryTask.shouldQuery(this.context)) {
                        PriorityExecutor.getInstance().execute(new RemainQueryTask(this.context, VpnUserState.userInfo));
                    } else if (VpnHelper.shouldRefreshUserName(this.context)) {
                        VpnHelper.refreshUserName(this.context);
                    }
                    Logger.debug("api-server-list-new", "timeout so getServers");
                    list = this.fetchServerList();
                    VpnUserState.sessionCache.clear();
                }

                if (!this.needPing) {
                    Logger.debug("api-server-list-new", "activateAndCheckServerTask run VpnData.clearAllValidServers()");
                }
                // Filtering and pinging happen only for a pinging loader with a non-empty list.
                if (!this.needPing || list == null || list.isEmpty()) {
                    Logger.debug("api-server-list-new", "no ping because mNeedPing = " + this.needPing);
                } else {
                    Logger.debug("api-server-list-new", "mNeedPing = true ping start");
                    setStep(STEP.STEP_FILTER_SERVER);
                    List<VpnServer> ipsecServers = this.filterServers(list, "ipsec");
                    List<VpnServer> ovServers = this.filterServers(list, "ov");
                    List<VpnServer> ssrServers = this.filterServers(list, "ssr");
                    List<VpnServer> issrServers = this.filterServers(list, "issr");
                    List<VpnServer> wgServers = this.filterServers(list, "wg");
                    setStep(STEP.STEP_FILTER_SERVER_SUCCESS);
                    WireGuardConfigs.cleanupStaleConfigs(this.context, list);
                    this.notifyProtocolState(ipsecServers, "ipsec");
                    this.notifyProtocolState(ovServers, "ov");
                    this.notifyProtocolState(ssrServers, "ssr");
                    this.notifyProtocolState(issrServers, "issr");
                    this.notifyProtocolState(wgServers, "wg");
                    // The server cache is written only when the list did not come from a fallback
                    // source.
                    if (!this.fromFallback) {
                        this.flushServerCache();
                    }

                    pingSession = new PingConfig();
                    ServerConfig.recordPinglistTime();
                    // When the current protocol is not one of the enabled ones, switches to the
                    // first enabled one in the order ipsec, ov, ssr, issr, wg. Example: current wg
                    // with WireGuard and IPSec disabled and OpenVPN enabled switches to ov.
                    if ((!TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "ipsec") || !VpnSettings.isIpsecEnabled(this.context)) && (!TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "ssr") || !VpnSettings.isSsrEnabled(this.context)) && (!TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "issr") || !VpnSettings.isIssrEnabled(this.context)) && (!TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "ov") || !VpnSettings.isOvEnabled(this.context)) && (!TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "wg") || !VpnSettings.isWgEnabled(this.context))) {
                        if (VpnSettings.isIpsecEnabled(this.context)) {
                            VpnAgent.getInstance(this.context).switchProtocol("ipsec", VpnUserState.isVipActive());
                        } else if (VpnSettings.isOvEnabled(this.context)) {
                            VpnAgent.getInstance(this.context).switchProtocol("ov", VpnUserState.isVipActive());
                        } else if (VpnSettings.isSsrEnabled(this.context)) {
                            VpnAgent.getInstance(this.context).switchProtocol("ssr", VpnUserState.isVipActive());
                        } else if (VpnSettings.isIssrEnabled(this.context)) {
                            VpnAgent.getInstance(this.context).switchProtocol("issr", VpnUserState.isVipActive());
                        } else if (VpnSettings.isWgEnabled(this.context)) {
                            VpnAgent.getInstance(this.context).switchProtocol("wg", VpnUserState.isVipActive());
                        }
                    }

                    // The current protocol is pinged first and resetFlag is set right after it, so
                    // isPingDone turns true before the other protocols are done. If no branch
                    // matches, nothing is pinged.
                    if (TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "ipsec") && VpnSettings.isIpsecEnabled(this.context)) {
                        this.dealIpsecServers(ipsecServers);
                        VpnUserState.resetFlag = true;
                        this.dealOvServers(ovServers);
                        this.dealSsrServers(ssrServers);
                        this.dealIssrServers(issrServers);
                        this.dealWgServers(wgServers);
                    } else if (TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "ssr") && VpnSettings.isSsrEnabled(this.context)) {
                        this.dealSsrServers(ssrServers);
                        VpnUserState.resetFlag = true;
                        this.dealIssrServers(issrServers);
                        this.dealIpsecServers(ipsecServers);
                        this.dealOvServers(ovServers);
                        this.dealWgServers(wgServers);
                    } else if (TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "issr") && VpnSettings.isIssrEnabled(this.context)) {
                        this.dealIssrServers(issrServers);
                        VpnUserState.resetFlag = true;
                        this.dealSsrServers(ssrServers);
                        this.dealIpsecServers(ipsecServers);
                        this.dealOvServers(ovServers);
                        this.dealWgServers(wgServers);
                    } else if (TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "ov") && VpnSettings.isOvEnabled(this.context)) {
                        this.dealOvServers(ovServers);
                        VpnUserState.resetFlag = true;
                        this.dealIpsecServers(ipsecServers);
                        this.dealSsrServers(ssrServers);
                        this.dealIssrServers(issrServers);
                        this.dealWgServers(wgServers);
                    } else if (TextUtils.equals(VpnAgent.getInstance(this.context).getCurrentProtocol(), "wg") && VpnSettings.isWgEnabled(this.context)) {
                        this.dealWgServers(wgServers);

                        VpnUserState.resetFlag = true;

                        this.dealOvServers(ovServers);
                        this.dealIpsecServers(ipsecServers);
                        this.dealSsrServers(ssrServers);
                        this.dealIssrServers(issrServers);
                    }

                    if (Logger.isLoggable(3)) {
                        logPingResults();
                    }

                    VpnSettings.setTestServerNetwork(this.context, DeviceInfo.getNetworkName(this.context));
                    if (this.isVipMode) {
                        // In VIP mode the reward ping time is recorded after every protocol has
                        // been pinged.
                        VpnSettings.setRewardedPingTime(this.context, System.currentTimeMillis());
                    }
                }
            }
        }catch (Throwable throwable) {
            // An authorization failure clears the server caches and ends with its own step instead
            // of the finish step.
            if (throwable instanceof AuthorizeException) {
                VpnHelper.clearServerCaches(this.context);
                setStep(STEP.STEP_FAIL_TO_AUTHORIZE);
                authorizeFailed = true;
            } else {
                DeviceInfo.reportError(throwable);
            }
        }
        // an authorization failure ends the run without the finish step or a rerun
        if (!authorizeFailed) {
            setStep(STEP.STEP_FINISH);
            // A forced rerun always happens; a requested one only if the OpenVPN list holds no VIP
            // server. Both flags are cleared before recursing, so only a new markRerun during the
            // rerun causes another.
            if (forceRerun || needRerun && hasNoVipServer()) {
                forceRerun = false;
                ServerListLoader.needRerun = false;
                run();
                return;
            }
        }
        // Reached once per outermost run after any nested reruns: clears the flags and sends the
        // ping report if one was built.
        running = false;
        ServerListLoader.needRerun = false;
        forceRerun = false;
        reportResult();
    }

}
