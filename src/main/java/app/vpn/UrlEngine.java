/*
 * Keeps the pool of API proxy endpoints the app talks through and picks one for each request. All
 * state is static: apiProxies holds every known proxy, processProxyMap groups proxies by API path
 * into normalProxyMap, and a background ping run (PingProxyRunnable) ranks the reachable ones into
 * bestProxies and bestProxyMap. Data comes in through addBackupApiServer (an encrypted built-in
 * asset plus a remote config string), applyRemoteList and addProxyList; each of these regroups the
 * maps and calls preparePing. The get...Proxy methods then choose from getProxyListByPath and
 * rotate a shared index. A few proxies per run are marked to bypass the VPN tunnel, and
 * getBypassVpnIps turns those marks into IPv4 addresses.
 */
package app.vpn;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.model.ProxySummary;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.serverguard.ServerGuardManager;
import co.mellevel.lib.ssl.SslUtil;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.BaseApiServiceDelegate;
import app.config.RemoteConfigManager;
import app.http.HttpClientFactory;
import app.stat.ProxyStatRecorder;
import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.Logger;
import app.util2.AppTypeUtil;
import app.vpn2.BypassManager;

public abstract class UrlEngine {
    /**
     * Master list of every loaded proxy from all sources. Entries are unique by ApiProxy equality,
     * because addProxy checks contains before adding. The copy-on-write type lets the remove
     * helpers delete entries while iterating, since the iterator walks a snapshot.
     */
    private static final CopyOnWriteArrayList<ApiProxy> apiProxies = new CopyOnWriteArrayList<>();
    /**
     * Maps an API path to the proxies from the whole list that serve it; proxies with no path go
     * under "common". Filled by processProxyMap(false).
     */
    private static final ConcurrentMap<String, List<ApiProxy>> normalProxyMap = new ConcurrentHashMap<>();

    /**
     * IPv4 addresses from resolving the hosts of the latest best list. Cleared at the start of
     * each finishPing and refilled on the executor afterwards.
     */
    private static final CopyOnWriteArrayList<String> pingResults = new CopyOnWriteArrayList<>();
    /**
     * The same grouping by path as normalProxyMap, but built only from bestProxies, so
     * getProxyListByPath tries it first.
     */
    private static final ConcurrentMap<String, List<ApiProxy>> bestProxyMap = new ConcurrentHashMap<>();
    /**
     * Ping-ranked proxies, fastest first, capped at the configured ping count. Replaced by
     * saveBestPingList or by restoring the stored best list in preparePing.
     */
    private static final CopyOnWriteArrayList<ApiProxy> bestProxies = new CopyOnWriteArrayList<>();

    /**
     * Shared generator, seeded from the clock, used to shuffle proxies and to pick random start
     * indexes.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Rotation cursor shared by getVpnProxy and getApiProxyWithRetry. It is kept modulo the length
     * of whichever list was last served, so it can exceed the length of a shorter list on the next
     * call; the selection loops handle that case.
     */
    private static int proxyIndex = 0;
    /**
     * Rotation cursor for getBypassVpnProxy, reset to 0 each time processApiProxies runs.
     */
    private static int bypassIndex = 0;
    /**
     * Cleared when the device region is listed in the remote "disable_countries" config; when
     * false no proxy is marked for bypass and both VPN-aware getters fall straight through to
     * getApiProxyWithRetry.
     */
    private static volatile boolean bypassVpnEnabled = true;
    /**
     * Set once the built-in asset has been parsed, so later addBackupApiServer calls only look at
     * remote config. applyRemoteList also waits for it before starting a ping.
     */
    private static volatile boolean builtinLoaded = false;
    /**
     * 0 for built-in, 1 for cached remote config, 2 for freshly fetched remote config; used here
     * only to label a log line.
     */
    private static volatile int proxySource = -1;
    /**
     * Forces schedulePing to start a new run even while one is in progress; set by retries,
     * changed lists and an expired interval, and cleared as soon as a run is scheduled.
     */
    private static boolean needRePing;
    /**
     * False while a ping run is in flight and true once finishPing has saved results.
     */
    private static boolean pingFinished = false;
    /**
     * True from the start of PingProxyRunnable.run until finishPing saves a non-empty result.
     */
    private static boolean pinging;
    /**
     * Text of the last remote proxy config that was applied. addBackupApiServer compares new
     * config text against it to skip reloading unchanged data.
     */
    private static String lastFirebaseJson = ""; // 更新前的缓存Json

    /**
     * Reads the "second_proxies" array straight from the remote proxy config, without country
     * selection. Returns null when the config is missing, unparseable or has no such array.
     */
    public static JSONArray getFirebaseSecondProxies(Context context) {
        JSONArray jsonArray = null;
        JSONObject jsonObject = fetchFirebaseProxyJson(context);
        if (jsonObject != null) {
            jsonArray = jsonObject.optJSONArray("second_proxies");
        }
        return jsonArray;
    }

    /**
     * Picks a proxy for a request that goes inside the VPN, skipping proxies marked to bypass the
     * tunnel. retryFrom == 1 means the caller is retrying, so a fresh ping is requested first.
     * When bypass is disabled or every candidate is marked for bypass, falls back to
     * getApiProxyWithRetry with the same retryFrom, so a retry requests a re-ping a second time
     * there.
     */
    public static synchronized ApiProxy getVpnProxy(Context context, String api, int retryFrom) {
        if (retryFrom == 1) {
            needRePing = true;
            Logger.debug("ping_test_log_key", "getVpnProxy: is a retry HTTPs, set rePing=true");
            preparePing(context);
        }

        List<ApiProxy> proxyList = getProxyListByPath(context, api);
        // A null or empty result from getProxyListByPath yields a new proxy built on a fixed
        // default URL, which is not added to apiProxies.
        if (proxyList == null || proxyList.isEmpty()) {
            // There is NO proxy list available, use the default server
            return new ApiProxy.Builder().withProxy("https://sdk.proxyservice.example/").build();
        }

        if (bypassVpnEnabled) {
            // isVipFilter stays true only if the list has no VIP proxy at all; in that case every
            // entry is acceptable, otherwise an entry must match the user's current VIP state.
            boolean isVipFilter = true;
            int len = proxyList.size();
            for (ApiProxy proxy : proxyList) {
                if (proxy.isVip()) {
                    isVipFilter = false;
                    break;
                }
            }

            // Walks len consecutive slots starting at proxyIndex, wrapping to the front. With len
            // 3 and proxyIndex 2 it reads 2, 0, 1. With len 3 and proxyIndex 7 (left over from a
            // longer list) 7 - 3 = 4 is still out of range, so it uses 7 % 3 = 1, then 2, then 0.
            for (int i = proxyIndex; i < proxyIndex + len; i++) {
                ApiProxy proxy;
                if (i >= proxyList.size()) {
                    if (i - len >= proxyList.size()) {
                        proxy = proxyList.get(i % len);
                    } else {
                        proxy = proxyList.get(i - len);
                    }
                } else {
                    proxy = proxyList.get(i);
                }

                if (isVipFilter || proxy.isVip() == VpnUserState.isVipActive()) {
                    if (!proxy.isBypassVpn()) {
                        // Stores the chosen position modulo len so the next call starts from the
                        // same proxy unless advanceProxyIndex moves it on.
                        proxyIndex = i % len;
                        return proxy;
                    }
                }
            }
        }

        return getApiProxyWithRetry(context, api, retryFrom);
    }

    /**
     * Returns false only when the online "proxy_bypass_config" lists the device region in
     * "disable_countries", compared case-insensitively. A missing config or an empty list allows
     * bypass.
     */
    private static boolean isBypassAllowed(Context context) {
        JSONObject configJson = RemoteConfigManager.getInstance().getOnlineJsonOnly("proxy_bypass_config");
        if (configJson != null) {
            JSONArray disableCountries = configJson.optJSONArray("disable_countries");
            if (disableCountries != null && disableCountries.length() > 0) {
                String country = DeviceInfo.getRegion(context);
                for (int i = 0; i < disableCountries.length(); i++) {
                    if (country.equalsIgnoreCase(disableCountries.optString(i))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Compares two URL lists as sets, ignoring order. Size plus mutual containsAll means
     * ["a","a","b"] and ["a","b","b"] count as equal. Two nulls are equal; one null is not.
     */
    private static boolean isSameProxyList(List<String> a, List<String> b) {
        if (a == null && b == null) {
            return true;
        }

        if (a == b) {
            return true;
        }

        if (a == null || b == null) {
            return false;
        }

        if (a.size() != b.size()) {
            return false;
        }

        return a.containsAll(b) && b.containsAll(a);
    }

    /**
     * Lets callers check whether the last ping run has completed and saved its ranking.
     */
    public static boolean getPingFinished() {
        return pingFinished;
    }

    /**
     * Moves the bypass cursor to the next slot and wraps at the size of apiProxies, not of any
     * per-path list: with 4 proxies, 3 becomes 4 and is reset to 0.
     */
    public static synchronized void advanceBypassIndex() {
        bypassIndex++;
        if (bypassIndex < apiProxies.size()) return;
        bypassIndex = 0;
    }

    /**
     * Moves the request cursor on, wrapping at the size of apiProxies in the same way as
     * advanceBypassIndex.
     */
    public static synchronized void advanceProxyIndex() {
        proxyIndex++;
        if (proxyIndex < apiProxies.size()) return;
        proxyIndex = 0;
    }

    /**
     * Turns one entry of a "server" or "vip" array into a proxy in apiProxies. An entry may be a
     * bare host string or an object with addr, hhst, cert, api, ini, ports, dga and types. Entries
     * with neither a host nor a redirect host are dropped.
     */
    private static void parseProxyEntry(Context context, int version, Object proxyEntry, boolean isVip, int source) {
        String proxyHost = "";
        String proxyCert = "";
        String proxyRedirectHost = "";
        String proxyApi = "";
        String iniFinal = "";
        int preferPort = -1;
        if (proxyEntry instanceof JSONObject) {
            JSONObject aServerObj = (JSONObject) proxyEntry;
            proxyHost = aServerObj.optString("addr");
            proxyRedirectHost = aServerObj.optString("hhst");
            proxyCert = aServerObj.optString("cert");
            proxyApi = aServerObj.optString("api");
            Object ini = aServerObj.opt("ini");
            // "ini" may be a single string or an array. For an array one element is drawn at
            // random, so different app runs can ping different edge addresses for the same proxy.
            if (ini instanceof JSONArray) {
                JSONArray array = (JSONArray) ini;
                if (array.length() > 1) {
                    Random r = new Random();
                    int i = r.nextInt(array.length());
                    iniFinal = array.optString(i);
                } else if (array.length() > 0) {
                    iniFinal = array.optString(0);
                }
            } else {
                iniFinal = (String) ini;
            }
            // One port from "ports" is drawn at random; -1 means no preferred port.
            JSONArray ports = aServerObj.optJSONArray("ports");
            if (ports != null && ports.length() > 0) {
                Random r = new Random();
                int i = r.nextInt(ports.length());
                preferPort = ports.optInt(i);
            }
            try {
                // The api value is used as a format pattern with 2 as its argument, so "api/v%d"
                // becomes "api/v2"; a pattern that fails to format is reported and the raw value
                // kept.
                proxyApi = String.format(Locale.US, proxyApi, 2);
            } catch (Exception e) {
                DeviceInfo.reportError(e);
            }
            String dga = aServerObj.optString("dga");
            JSONArray types = aServerObj.optJSONArray("types");
            // Entries that carry both a non-empty "dga" and a non-empty "types" array are skipped
            // entirely and never added.
            if (!TextUtils.isEmpty(dga) && types != null && types.length() > 0) {
                return;
            }
        } else if (proxyEntry instanceof String && !TextUtils.isEmpty((String) proxyEntry)) {
            proxyHost = (String) proxyEntry;
        }

        if (TextUtils.isEmpty(proxyHost) && TextUtils.isEmpty(proxyRedirectHost)) {
            Logger.error("UrlEngine", "parseProxy: host empty SKIP...");
            return;
        }

        // Version 0 data sets the certificate to "ignore" for every entry. Data that went through
        // getCountryProxyJson with version 1 keeps the cert value from the entry.
        if (version == 0) {
            Logger.info("UrlEngine", "parseProxy: version v0, set cert [ignore]");
            proxyCert = "ignore";
        }

        Logger.info("UrlEngine", "parseProxy, version:%d >> [%s, %s]", version, proxyHost, proxyCert);
        // Proxies parsed from JSON always have ping enabled; only lists passed to addProxyList or
        // applyRemoteList can carry it disabled.
        addProxy(proxyHost, proxyCert, proxyApi, isVip, source, iniFinal, preferPort, true, proxyRedirectHost);
    }

    /**
     * Recomputes the path map and the bypass marks after the proxy data changes. It works on
     * bestProxies when any exist, otherwise on the whole list.
     */
    private static void processApiProxies() {
        ArrayList<ApiProxy> dealList = new ArrayList<>();
        boolean processBest = false;
        if (bestProxies.isEmpty()) {
            dealList.addAll(apiProxies);
        } else {
            dealList.addAll(bestProxies);
            processBest = true;
        }

        Logger.error("UrlEngine", "--->processApiProxies: checking %s proxy list==>", processBest ? "best" : "whole");
        if (dealList.isEmpty()) return;

        // Regrouping runs before the shuffle because the map is built from the shared list, not
        // from the shuffled copy.
        processProxyMap(processBest);

        // Shuffling a copy means a different random set of proxies is marked for bypass on each
        // call, without reordering the shared lists.
        Collections.shuffle(dealList, random);
        // At most two free and two VIP proxies get the pending bypass mark; all others are
        // cleared. The mark takes effect only when getBypassVpnIps copies it into the bypass flag.
        int bypassFreeCount = 2;
        int bypassVipCount = 2;
        for (ApiProxy proxy : dealList) {
            if (!bypassVpnEnabled) {
                proxy.setPendingBypassVpn(false);
                continue;
            }

            if (proxy.isVip()) {
                if (bypassVipCount > 0) {
                    proxy.setPendingBypassVpn(true);
                    bypassVipCount--;
                } else {
                    proxy.setPendingBypassVpn(false);
                }
            } else {
                if (bypassFreeCount > 0) {
                    proxy.setPendingBypassVpn(true);
                    bypassFreeCount--;
                } else {
                    proxy.setPendingBypassVpn(false);
                }
            }
        }

        if (!dealList.isEmpty()) {
            // Starts request rotation at a random position so clients do not all hit the first
            // proxy.
            proxyIndex = random.nextInt(dealList.size());
        }
        bypassIndex = 0;
    }

    /**
     * Adds each proxy of the best or whole list to the matching map under its API path, or
     * "common" when the path is empty. Lists already in the map are extended, not rebuilt, and
     * contains stops a proxy from being added twice; a proxy removed from apiProxies stays in its
     * map list.
     */
    private static void processProxyMap(boolean processBest) {
        List<ApiProxy> dealList = processBest ? bestProxies : apiProxies;
        Map<String, List<ApiProxy>> dealMap = processBest ? bestProxyMap : normalProxyMap;
        Logger.error("UrlEngine", "--->processProxyMap:\ndeal %s proxy list\nDATA source==>%s\n%s", processBest ? "best" : "whole", dealList, dealMap);
        for (ApiProxy proxy : dealList) {
            Logger.error("UrlEngine", "--->processProxyMap: CHECK..." + proxy);
            String path = proxy.getApi();
            if (TextUtils.isEmpty(path)) {
                path = "common";
            }

            List<ApiProxy> proxies = dealMap.get(path);
            if (proxies == null) {
                proxies = new ArrayList<>();
            }

            if (!proxies.contains(proxy)) {
                // Reports an "illegal_proxy_map" event instead of adding the proxy when its api is
                // non-empty and differs from the key used.
                if (!TextUtils.isEmpty(proxy.getApi()) && !proxy.getApi().equals(path)) {
                    StatAgent.onEvent(VpnUserState.appContext, "illegal_proxy_map",
                            "msg", path + "#" + proxy.getProxy() + "|" + proxy.getApi());
                } else {
                    proxies.add(proxy);
                    Logger.error("UrlEngine", "--->processProxyMap: add");
                }
            } else {
                Logger.error("UrlEngine", "--->processProxyMap: contained, SKIP...");
            }

            if (processBest) {
                bestProxyMap.put(path, proxies);
            } else {
                normalProxyMap.put(path, proxies);
            }
        }

        // The map dump is built only when debug logging is on, since it walks every key.
        if (Logger.isLoggable(Log.DEBUG)) {
            Map<String, List<ApiProxy>> logMap = processBest ? bestProxyMap : normalProxyMap;
            StringBuilder sb = new StringBuilder();
            for (String key : logMap.keySet()) {
                sb.append("\nKEY=[ ").append(key).append(" ]").append("\n\tVALUE=").append(logMap.get(key));
            }
            Logger.error("UrlEngine", "--->processProxyMap:" + (processBest ? "best Map" : "whole Map") + sb);
        }
    }

    /**
     * Deletes every proxy that came from applyRemoteList (source 2) so a new remote list replaces
     * the old one instead of piling up.
     */
    private static void removeRemoteProxies() {
        for (ApiProxy proxy : apiProxies) {
            if (2 == proxy.getSource()) {
                apiProxies.remove(proxy);
            }
        }
    }

    /**
     * Deletes every source-1 proxy, that is those loaded from remote config, and logs their URLs,
     * so reloading a changed config does not keep stale entries.
     */
    private synchronized static void removeOldFirebaseProxies() {
        StringBuilder sb = new StringBuilder();
        for (ApiProxy proxy : apiProxies) {
            if (1 == proxy.getSource()) {
                if (apiProxies.remove(proxy)) {
                    sb.append(proxy.getProxy()).append(", ");
                }
            }
        }

        if (sb.length() > 0) {
            Logger.info("UrlEngine", String.format("removeOldFirebaseProxy: 【%s】", sb));
        }
    }

    /**
     * Persists the ranked URLs joined by "#@#" and replaces bestProxies and its map. A null or
     * empty result is ignored, so the previous ranking survives a run with no successes.
     */
    private synchronized static void saveBestPingList(Context context, List<ApiProxy> resultList) {
        if (resultList == null || resultList.isEmpty()) {
            return;
        }
        Logger.debug("ping_test_log_key", "save best ping list");
        for (ApiProxy proxy : resultList) {
            Logger.debug("ping_test_log_key", "best : " + proxy.toString());
        }
        StringBuilder sb = new StringBuilder();
        for (ApiProxy proxy : resultList) {
            if (sb.length() == 0) {
                sb.append(proxy.getProxy());
            } else {
                sb.append("#@#").append(proxy.getProxy());
            }

        }
        VpnSettings.setBestApiList(context, sb.toString());

        // bestProxies is cleared and refilled in place rather than reassigned because the field is
        // final and other code reads it.
        bestProxies.clear();
        bestProxies.addAll(resultList);
        Logger.debug("TAG_PingProxy", "===>Final best ping list: " + bestProxies);
        processProxyMap(true);
    }

    /**
     * Stores the URLs of all current proxies, joined by "#@#", as the history list that
     * preparePing later compares against to detect changes.
     */
    private static void saveAllProxyList(Context context) {
        Logger.debug("ping_test_log_key", "save all list data");
        StringBuilder sb = new StringBuilder();
        for (ApiProxy proxy : apiProxies) {
            if (sb.length() == 0) {
                sb.append(proxy.getProxy());
            } else {
                sb.append("#@#").append(proxy.getProxy());
            }
        }
        VpnSettings.setHistoryProxyList(context, sb.toString());
    }

    /**
     * Queues a ping run on the shared executor unless a run is already going and no re-ping was
     * asked for. needRePing is consumed here, so each request for a re-ping starts at most one
     * extra run.
     */
    private synchronized static void schedulePing(Context context) {
        if (pinging && !needRePing) {
            return;
        }
        needRePing = false;
        PriorityExecutor.getInstance().execute(new PingProxyRunnable(context));
    }

    /**
     * Loads the built-in proxies once, then the remote config proxies whenever their JSON text
     * changes, and re-pings when either step added data. Any exception is reported and swallowed,
     * leaving already loaded entries in place.
     */
    public static synchronized void addBackupApiServer(Context context) {
        try {
            boolean isDataChanged = false;
            if (builtinLoaded) {
                Logger.info("UrlEngine", "--->addBackupApiServer: BUILTIN already added, SKIP...");
            } else {
                // The flag is set before parsing, so a built-in asset that fails to decrypt or
                // parse is not retried on later calls.
                builtinLoaded = true;
                // Add proxy from builtIn url
                proxySource = 0;
                JSONObject proxyJson = getBuiltInProxyJson(context);
                addProxiesFromJson(context, proxyJson, 0);
                // The decrypted asset text is decrypted a second time here, separately from
                // getBuiltInProxyJson, and passed unfiltered to the native layer with source 0.
                String builtin = EncryptedFileUtils.decryptAssetFile(context, "proxy.builtin",
                        NativeUtils.getLocalCipherKey(context));
                SslUtil.sendNativeEvent(builtin, 0);
                Logger.info("UrlEngine", "--->addBackupApiServer: after add proxy from BUILTIN: " + apiProxies);
                isDataChanged = true;
            }

            JSONObject firebaseJson = fetchFirebaseProxyJson(context);
            // A missing or empty remote config leaves the previously loaded remote proxies in
            // place.
            if (firebaseJson == null || firebaseJson.length() <= 0) {
                Logger.info("UrlEngine", "--->addBackupApiServer: Firebase proxy empty, SKIP...");
            } else {
                // Only a change in the config text triggers a reload; old remote-config proxies
                // are removed first unless this is the first remote config seen.
                if (!lastFirebaseJson.equals(firebaseJson.toString())) {
                    if (!TextUtils.isEmpty(lastFirebaseJson)) {
                        // 移除已经加载过的Firebase数据
                        removeOldFirebaseProxies();
                    }
                    lastFirebaseJson = firebaseJson.toString();
                    // Marks the data as freshly fetched (2) when the remote config fetch
                    // succeeded, otherwise as cached (1).
                    proxySource = RemoteConfigManager.getInstance().isFetchSucceeded()
                            ? 2 : 1;
                    JSONObject proxyjson = getCountryProxyJson(context, firebaseJson);
                    addProxiesFromJson(context, proxyjson, 1);
                    SslUtil.sendNativeEvent(firebaseJson.toString(), 1);
                    // The bypass switch is re-evaluated only when the remote config changes, using
                    // the region rules from the same config system.
                    bypassVpnEnabled = isBypassAllowed(context);
                    Logger.info("UrlEngine", "--->addBackupApiServer: after add proxy from FIREBASE: " + apiProxies);
                    isDataChanged = true;
                } else {
                    Logger.info("UrlEngine", "--->addBackupApiServer: Firebase proxy the same, SKIP...");
                }
            }

            if (isDataChanged) {
                String source;
                if (proxySource == 1) {
                    source = "Firebase Cache";
                } else if (proxySource == 2) {
                    source = "Firebase Up to Date";
                } else {
                    source = "BUILTIN";
                }
                Logger.debug("UrlEngine", "--->addBackupApiServer: 【%s】proxy data modified, force process ping", source);
                // Regrouping comes before preparePing, and needRePing is set so that schedulePing
                // starts a new run even if one is already in progress.
                processApiProxies();
                needRePing = true;
                preparePing(context);
            } else {
                Logger.info("UrlEngine", "--->addBackupApiServer: proxy do not change");
            }
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }
    }

    /**
     * Parses the "server" array as free proxies and the "vip" array as VIP proxies, both with the
     * object's "version". The first element that throws aborts the rest of the parse, and the
     * error is only printed.
     */
    private static void addProxiesFromJson(Context context, JSONObject jsonObject, int source) {
        if (jsonObject == null) {
            return;
        }
        int version = jsonObject.optInt("version");
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("server");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object proxyEntry = jsonArray.get(i);
                    parseProxyEntry(context, version, proxyEntry, false, source);
                }
            }

            jsonArray = jsonObject.optJSONArray("vip");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object proxyEntry = jsonArray.get(i);
                    parseProxyEntry(context, version, proxyEntry, true, source);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a proxy from the given fields and appends it to apiProxies unless an equal proxy is
     * already there. It does not regroup or ping; callers run processApiProxies and preparePing
     * afterwards.
     */
    private static void addProxy(String host, String cert,
                                 String path, boolean vip, int source,
                                 String iniHost, int port, boolean pingEnable, String redirectHost) {
        ApiProxy proxy = new ApiProxy.Builder()
                .withProxy(host)
                .withCert(cert)
                .withApi(path)
                .withVip(vip)
                .withSource(source)
                .withIni(iniHost)
                .withHhst(redirectHost)
                .withPort(port)
                .withPingEnable(pingEnable)
                .build();
        if (!apiProxies.contains(proxy)) {
            apiProxies.add(proxy);
            Logger.info("UrlEngine", "add proxy: [%s]", proxy.toString());
        } else {
            Logger.error("UrlEngine", "SKIP add proxy: duplicated>>[%s]", proxy.toString());
        }
    }

    /**
     * Adds each given proxy with all its own fields, including VIP, source and ping flag, then
     * regroups and pings. An empty list changes nothing.
     */
    public static void addProxyList(Context context, List<ApiProxy> proxies) {
        if (proxies.isEmpty()) {
            return;
        }

        for (ApiProxy proxy : proxies) {
            addProxy(proxy.getProxy(), proxy.getCert(), proxy.getApi(),
                    proxy.isVip(), proxy.getSource(), proxy.getIni()
                    , proxy.getPort(), proxy.isPingEnable(), proxy.getHhst());
        }
        processApiProxies();
        preparePing(context);
    }

    /**
     * Replaces all source-2 proxies with the given list; every new entry is forced to free
     * (non-VIP) and to source 2. Returns false for an empty list and leaves the old entries
     * untouched.
     */
    public static synchronized boolean applyRemoteList(List<ApiProxy> ipList, Context context) {
        Logger.debug("ping_test_log_key", "ipList.size():" + ipList);
        if (ipList.isEmpty()) {
            return false;
        }

        // remove old rules and deal new rules
        removeRemoteProxies();
        for (ApiProxy ip : ipList) {
            addProxy(ip.getProxy(), ip.getCert(), ip.getApi(), false, 2,
                    ip.getIni(), ip.getPort(), ip.isPingEnable(), ip.getHhst());
        }
        processApiProxies();

        // The ping waits until the built-in data is in, so a remote list applied earlier does not
        // trigger a ping over a partial pool.
        if (builtinLoaded) {
            preparePing(context);
        }

        // The serialized list goes to the native layer on the executor, off the caller's thread;
        // when serialization returns null nothing is sent.
        String ips = JsonUtil.toJson2(ipList);
        if (ips != null) {
            Runnable runnable = () -> SslUtil.sendNativeEvent(ips, 2);
            PriorityExecutor.getInstance().execute(runnable);
        }
        Logger.debug("ping_test_log_key", "applyRemoteList");
        return true;
    }

    /**
     * Decrypts the bundled asset with the local cipher key and returns the part for this device's
     * region. Returns null when the asset is empty or not valid JSON.
     */
    public static JSONObject getBuiltInProxyJson(Context context) {
        String builtInProxyString = EncryptedFileUtils.decryptAssetFile(context, "proxy.builtin",
                NativeUtils.getLocalCipherKey(context));
        if (TextUtils.isEmpty(builtInProxyString)) {
            Logger.warn("UrlEngine", "builtInProxyString is empty!");
            return null;
        }
        Logger.debug("UrlEngine", "builtInJson: " + builtInProxyString);

        JSONObject builtInJson;
        try {
            builtInJson = new JSONObject(builtInProxyString);
            // A built-in file with version 0 or no version is upgraded to 1, so
            // getCountryProxyJson treats it as a map keyed by region and parseProxyEntry keeps its
            // certificates.
            if (builtInJson.optInt("version") == 0) {
                builtInJson.put("version", 1);
                Logger.error("UrlEngine", "Check your builtin config version!!!");
            }
        } catch (JSONException e) {
            return null;
        }

        Logger.error("UrlEngine", "--->builtInJson: call getProxyJson()");
        return getCountryProxyJson(context, builtInJson);
    }

    /**
     * Same selection as getApiProxyWithRetry with no retry, so no re-ping is requested.
     */
    public synchronized static ApiProxy getApiProxy(Context context, String api) {
        return getApiProxyWithRetry(context, api, 0);
    }

    /**
     * Returns the next proxy for the API path, in rotation, ignoring bypass marks. retryFrom == 1
     * requests a re-ping before choosing.
     */
    public synchronized static ApiProxy getApiProxyWithRetry(Context context, String api, int retryFrom) {
        if (retryFrom == 1) {
            needRePing = true;
            Logger.debug("ping_test_log_key", "getApiProxy: is a retry HTTPs, set rePing=true");
            preparePing(context);
        }
        List<ApiProxy> proxyList = getProxyListByPath(context, api);
        if (proxyList == null || proxyList.isEmpty()) {
            // There is NO proxy list available, use the default server
            return new ApiProxy.Builder().withProxy("https://sdk.proxyservice.example/").build();
        }

        // As in getVpnProxy, any proxy passes when the list holds no VIP proxy; otherwise the VIP
        // flag must equal the user's VIP state.
        boolean isVipFilter = true;
        for (ApiProxy proxy : proxyList) {
            if (proxy.isVip()) {
                isVipFilter = false;
                break;
            }
        }

        int len = proxyList.size();
        // Uses the same wraparound walk as getVpnProxy, starting at proxyIndex and visiting each
        // slot once.
        for (int i = proxyIndex; i < proxyIndex + len; i++) {
            ApiProxy proxy;
            if (i >= proxyList.size()) {
                if (i - len >= proxyList.size()) {
                    proxy = proxyList.get(i % len);
                } else {
                    proxy = proxyList.get(i - len);
                }
            } else {
                proxy = proxyList.get(i);
            }
            if (isVipFilter || proxy.isVip() == VpnUserState.isVipActive()) {
                proxyIndex = i % len;
                return proxy;
            }
        }
        // Reached when no entry matches the VIP state; the first entry is returned and proxyIndex
        // is left unchanged.
        return proxyList.get(0);
    }

    /**
     * Rebuilds the stored best list as live ApiProxy objects in stored order by matching each
     * saved URL against apiProxies. URLs no longer in the pool are dropped, so the result can be
     * shorter than what was saved. Returns null when nothing is stored.
     */
    private static List<ApiProxy> restoreBestProxies(Context context) {
        String bestList = VpnSettings.getBestApiList(context);

        if (bestList != null && !bestList.isEmpty()) {
            String[] pList = bestList.split("#@#");
            List<String> proxyList = new ArrayList<>(Arrays.asList(pList));
            List<ApiProxy> best = new ArrayList<>();
            for (String s : proxyList) {
                for (ApiProxy proxy : apiProxies) {
                    if (s.equals(proxy.getProxy())) {
                        best.add(proxy);
                        break;
                    }
                }
            }
            return best;
        }
        return null;
    }

    /**
     * Returns "second_proxies" from the built-in data after region selection, or null when the
     * asset, the region block or the array is missing.
     */
    public static JSONArray getBuiltInSecondProxies(Context context) {
        JSONArray jsonArray = null;
        JSONObject jsonObject = getBuiltInProxyJson(context);
        if (jsonObject != null) {
            jsonArray = jsonObject.optJSONArray("second_proxies");
        }
        return jsonArray;
    }

    /**
     * Picks, in rotation from bypassIndex, a proxy marked to bypass the VPN for requests that go
     * outside the tunnel. When bypass is disabled or no proxy carries the mark it falls back to
     * normal rotation.
     */
    public static synchronized ApiProxy getBypassVpnProxy(Context context, String api, int retryFrom) {
        if (retryFrom == 1) {
            needRePing = true;
            Logger.debug("ping_test_log_key", "getBypassVpnProxy: is a retry HTTPs, set rePing=true");
            preparePing(context);
        }

        List<ApiProxy> proxyList = getProxyListByPath(context, api);
        if (proxyList == null || proxyList.isEmpty()) {
            // There is NO proxy list available, use the default server
            return new ApiProxy.Builder().withProxy("https://sdk.proxyservice.example/").build();
        }

        if (bypassVpnEnabled) {
            int len = proxyList.size();
            // Same wraparound walk as getVpnProxy, but driven by bypassIndex so the two kinds of
            // request rotate independently.
            for (int i = bypassIndex; i < bypassIndex + len; i++) {
                ApiProxy proxy;
                if (i >= proxyList.size()) {
                    if (i - len >= proxyList.size()) {
                        proxy = proxyList.get(i % len);
                    } else {
                        proxy = proxyList.get(i - len);
                    }
                } else {
                    proxy = proxyList.get(i);
                }

                if (proxy.isBypassVpn()) {
                    bypassIndex = i % len;
                    return proxy;
                }
            }
        }

        return getApiProxyWithRetry(context, api, retryFrom);
    }

    /**
     * Reads the "proxy_server_config" remote string and returns it as JSON. Plain JSON is used as
     * is; otherwise the string is decrypted with the local cipher key and parsed. Returns null
     * when the string is empty, no key is available or neither form parses.
     */
    private static JSONObject fetchFirebaseProxyJson(final Context context) {
        Logger.info("UrlEngine", "getFirebaseProxyJson: ");

        String configString = RemoteConfigManager.getInstance().getOnlineString("proxy_server_config");
        if (TextUtils.isEmpty(configString)) {
            return null;
        }

        Logger.debug("UrlEngine", "configString: " + configString);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(configString);
        } catch (Exception ignored) {
        }

        if (jsonObject != null) {
            Logger.debug("UrlEngine", "Firebase proxy json of v%d structure=%s", jsonObject.optInt("version"), jsonObject);
            return jsonObject;
        }

        String cipherKey = NativeUtils.getLocalCipherKey(context);
        if (TextUtils.isEmpty(cipherKey)) {
            return null;
        }

        String decryptOutput = CryptoUtils.decryptBase64ToString24(configString, cipherKey);
        Logger.debug("UrlEngine", "decrypt configString: " + decryptOutput);
        try {
            jsonObject = new JSONObject(decryptOutput);
        } catch (Exception ignored) {
        }

        if (jsonObject != null) {
            Logger.debug("UrlEngine", "Firebase proxy decrypt 2 json of v%d structure=%s", jsonObject.optInt("version"), jsonObject);
            return jsonObject;
        }
        return null;
    }

    /**
     * Splits the stored history list on "#@#"; returns null when nothing has been stored yet.
     */
    private static List<String> getHistoryProxyList(Context context) {
        String lastList = VpnSettings.getHistoryProxyList(context);

        if (lastList != null && !lastList.isEmpty()) {
            String[] pList = lastList.split("#@#");
            return new ArrayList<>(Arrays.asList(pList));
        }
        return null;
    }

    /**
     * Turns the pending bypass marks into the IP list the VPN should route around the tunnel.
     * Every proxy's bypass flag is cleared first, then up to two marked proxies get it back, so
     * the getters see only proxies whose IP is actually excluded.
     */
    public synchronized static List<String> getBypassVpnIps(Context context) {
        ArrayList<ApiProxy> freeProxies = new ArrayList<>();
        ArrayList<ApiProxy> vipProxies = new ArrayList<>();
        for (ApiProxy proxy : apiProxies) {
            if (proxy.isPendingBypassVpn()) {
                if (proxy.isVip()) {
                    vipProxies.add(proxy);
                } else {
                    freeProxies.add(proxy);
                }
            }
            proxy.setBypassVpn(false);
        }

        String regex = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
        Pattern pattern = Pattern.compile(regex);

        List<String> bypassIps = new ArrayList<>();
        // VIP users take addresses from marked VIP proxies when there are any; everyone else, and
        // VIP users without marked VIP proxies, take them from marked free proxies.
        if (VpnUserState.isVipActive() && !vipProxies.isEmpty()) {
            for (ApiProxy vip : vipProxies) {
                Matcher matcher = pattern.matcher(vip.getProxy());
                if (matcher.find()) {
                    bypassIps.add(matcher.group());
                    vip.setBypassVpn(true);
                }
                if (bypassIps.size() == 2) {
                    break;
                }
            }
        } else if (!freeProxies.isEmpty()) {
            for (ApiProxy free : freeProxies) {
                Matcher matcher = pattern.matcher(free.getProxy());
                if (matcher.find()) {
                    bypassIps.add(matcher.group());
                    free.setBypassVpn(true);
                }
                if (bypassIps.size() == 2) {
                    break;
                }
            }
        }

        // Extra addresses from the ACL setting and from the native SSL layer are appended after
        // the proxy addresses without a limit.
        if (VpnSettings.getSsrAclEnable(context) == 1) {
            bypassIps.addAll(BypassManager.getInstance().getBypassIps());
        }

        bypassIps.addAll(SslUtil.getProxyBypassIps());
        return bypassIps;
    }

    /**
     * Decides whether to reuse the stored best list or ping again. Pings when there is no history,
     * when the set of proxy URLs differs from the history, when the restored best list is shorter
     * than the ping count, when the ping interval has run out, or when a re-ping was requested.
     */
    public synchronized static void preparePing(Context context) {
        CopyOnWriteArrayList<ApiProxy> pList = apiProxies;
        Logger.debug("ping_test_log_key", "prepare pinging, proxy count=" + pList.size());

        List<String> listHistory = getHistoryProxyList(context);
        if (listHistory == null) {
            Logger.debug("ping_test_log_key", "History proxy list empty, SKIP...");
            // With no history the current list is saved first, so the next call has something to
            // compare against.
            saveAllProxyList(context);
            schedulePing(context);
            return;
        }

        List<String> localList = new ArrayList<>();
        for (ApiProxy proxy : pList) {
            localList.add(proxy.getProxy());
        }

        if (isSameProxyList(listHistory, localList)) {
            Logger.debug("ping_test_log_key", "localList is alike sProxyList");
            List<ApiProxy> restoreList = restoreBestProxies(context);
            // Defaults to 5; a "proxy_ping_count" of 0 or absent also means 5, while other values
            // are used as given.
            int pingCount = 5;
            JSONObject firebaseJson = fetchFirebaseProxyJson(context);
            if (firebaseJson != null) {
                pingCount = firebaseJson.optInt("proxy_ping_count");
                if (pingCount == 0) {
                    pingCount = 5;
                }
            }

            // The stored ranking is trusted only if at least pingCount of its URLs are still in
            // the pool.
            if (restoreList != null && restoreList.size() >= pingCount) {
                int interval = 7;
                if (firebaseJson != null) {
                    interval = firebaseJson.optInt("proxy_ping_interval");
                    if (interval <= 0) {
                        interval = 7;
                    }
                }

                // Days since the last completed ping, from a stored millisecond timestamp. With
                // the default 7-day interval a gap of 8.5 days (734,400,000 ms) re-pings, 6 days
                // does not. A missing timestamp of 0 gives a very large gap and always re-pings.
                long ts = VpnSettings.getLongValueWithDefault(context, "proxy_ping_interval", 0L);
                float day = (System.currentTimeMillis() - ts) / 1000.0f / 60.0f / 60.0f / 24.0f;
                if (day > interval) {
                    Logger.debug("ping_test_log_key", "reping>>over interval");
                    needRePing = true;
                    // The timestamp is updated when the run is scheduled, and finishPing updates
                    // it again when a run saves results.
                    VpnSettings.setLongValue(context, "proxy_ping_interval", System.currentTimeMillis());
                    schedulePing(context);
                } else {
                    if (needRePing) {
                        Logger.debug("ping_test_log_key", "reping");
                        schedulePing(context);
                    } else {
                        Logger.debug("ping_test_log_key", "use best list : " + restoreList);
                        // Reusing the stored list skips the network entirely; the rotation start
                        // is randomised as after a real ping.
                        bestProxies.clear();
                        bestProxies.addAll(restoreList);
                        processProxyMap(true);
                        if (!bestProxies.isEmpty()) {
                            proxyIndex = random.nextInt(bestProxies.size());
                        }
                    }
                }
            } else {
                Logger.debug("ping_test_log_key", "best list is empty or less than pingCount");
                // Here a run already in progress is left alone rather than forcing a second one.
                if (!pinging) {
                    schedulePing(context);
                }
            }
        } else {
            Logger.debug("ping_test_log_key", "Proxy list changed, set rePing=true");
            // A changed list sets needRePing so schedulePing starts a new run even while an older
            // one is still in progress.
            needRePing = true;
            saveAllProxyList(context);
            schedulePing(context);
        }
    }

    /**
     * For version 1 data, returns the block keyed by the device region, falling back to "DEFAULT",
     * and writes the version into it so parseProxyEntry sees 1. Other versions return the whole
     * object unchanged apart from the version field. Returns null when no block matches or writing
     * fails.
     */
    private static JSONObject getCountryProxyJson(Context context, JSONObject proxyJson) {
        Logger.info("UrlEngine", "--->getProxyJson==>json: " + proxyJson);
        if (proxyJson == null) {
            return null;
        }

        int version = proxyJson.optInt("version");
        JSONObject jResult = null;
        try {
            if (version == 1) {
                String country = DeviceInfo.getRegion(context);
                jResult = proxyJson.optJSONObject(country);
                if (jResult == null) {
                    jResult = proxyJson.optJSONObject("DEFAULT");
                }
                if (jResult != null) {
                    jResult.put("version", version);
                }

                Logger.debug("UrlEngine", "--->getProxyJson: country=" + country + "||proxyJson=" + jResult);
            } else {
                proxyJson.put("version", version);
                jResult = proxyJson;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jResult;
    }

    /**
     * Builds the candidate list for an API path in tiers and returns the first non-empty one.
     * Order: best proxies for the path, then path proxies with a ping result other than -1, then
     * the same two tiers under "common". Failing that it uses path proxies with ping -1, then
     * common ones with ping -1, and finally the raw common list. An empty path is treated as
     * "common" and skips the second pair of tiers. The result can be null when no common list
     * exists.
     */
    private static List<ApiProxy> getProxyListByPath(Context context, String path) {
        boolean pathLegal = true;
        if (TextUtils.isEmpty(path)) {
            path = "common";
            pathLegal = false;
        }
        Logger.debug("UrlEngine", ".\n\n--->getProxyListByPath: PATH=【" + path + "】");
        // 1、Best Proxy list
        boolean pathAllInvalid = true;
        // Only proxies whose VIP flag equals the user's current VIP state are kept, so a VIP
        // change takes effect on the next lookup without regrouping.
        List<ApiProxy> bestProxyList = new ArrayList<>();
        List<ApiProxy> pathBestProxyList = bestProxyMap.get(path);
        if (pathBestProxyList != null) {
            for (ApiProxy proxy : pathBestProxyList) {
                if (proxy.isVip() == VpnUserState.isVipActive()) {
                    bestProxyList.add(proxy);
                    pathAllInvalid = false;
                }
            }

            if (pathAllInvalid) {
                Logger.debug("UrlEngine", "--->getProxyListByPath: get 【%s】 bestProxyList, but all invalid(VIP status is not matched)", path);
            } else {
                Logger.debug("UrlEngine", "--->getProxyListByPath: get 【%s】 bestProxyList=%s", path, bestProxyList);
            }
        } else {
            Logger.debug("UrlEngine", "--->getProxyListByPath: bestProxyList don't contains 【%s】", path);
        }

        // 2、if empty, use Normal Proxy list
        boolean normalAllInvalid = true;
        // Despite its name this list collects the path's VIP-matching proxies whose ping is still
        // -1; they are used only if no other tier has anything.
        List<ApiProxy> pingSuccessList = new ArrayList<>();
        if (bestProxyList.isEmpty()) {
            List<ApiProxy> pathNormalProxyList = normalProxyMap.get(path);
            if (pathNormalProxyList != null) {
                for (ApiProxy proxy : pathNormalProxyList) {
                    if (proxy.isVip() == VpnUserState.isVipActive()) {
                        if (proxy.getPing() != -1) {
                            bestProxyList.add(proxy);
                            normalAllInvalid = false;
                        } else {
                            pingSuccessList.add(proxy);
                        }
                    }
                }

                if (normalAllInvalid) {
                    Logger.debug("UrlEngine", "--->getProxyListByPath: get 【%s】 normalProxyList, but all invalid(VIP status is not matched / ping=-1)", path);
                } else {
                    Logger.debug("UrlEngine", "--->getProxyListByPath: get 【%s】 normalProxyList=%s", path, bestProxyList);
                }
            } else {
                Logger.debug("UrlEngine", "--->getProxyListByPath: normalProxyList don't contains 【%s】", path);
            }
        }

        // 3、if empty, use COMMON Proxy list
        List<ApiProxy> commonFreeList = new ArrayList<>();
        // The common tiers are consulted only for a named path, since an empty path already looked
        // up "common" above.
        if (pathLegal && bestProxyList.isEmpty()) {
            // use Best Proxy list
            List<ApiProxy> commonBestList = bestProxyMap.get("common");
            if (commonBestList != null) {
                pathAllInvalid = true;
                for (ApiProxy proxy : commonBestList) {
                    if (proxy.isVip() == VpnUserState.isVipActive()) {
                        bestProxyList.add(proxy);
                        pathAllInvalid = false;
                    }
                }

                if (pathAllInvalid) {
                    Logger.debug("UrlEngine", "--->getProxyListByPath: get COMMON bestProxyList, but all invalid(VIP status is not matched)");
                } else {
                    Logger.debug("UrlEngine", "--->getProxyListByPath: get COMMON bestProxyList=" + bestProxyList);
                }

            } else {
                Logger.debug("UrlEngine", "--->getProxyListByPath: NO COMMON bestProxyList");
            }

            if (bestProxyList.isEmpty()) {
                List<ApiProxy> commonNormalList = normalProxyMap.get("common");
                if (commonNormalList != null) {
                    normalAllInvalid = true;
                    for (ApiProxy proxy : commonNormalList) {
                        if (proxy.isVip() == VpnUserState.isVipActive()) {
                            if (proxy.getPing() != -1) {
                                bestProxyList.add(proxy);
                                normalAllInvalid = false;
                            } else {
                                commonFreeList.add(proxy);
                            }
                        }
                    }

                    if (normalAllInvalid) {
                        Logger.debug("UrlEngine", "--->getProxyListByPath: get COMMON normalProxyList, but all invalid(VIP status is not matched / ping=-1)");
                    } else {
                        Logger.debug("UrlEngine", "--->getProxyListByPath: get COMMON normalProxyList=" + bestProxyList);
                    }
                }
            }
        }

        // 最后返回命中的列表
        List<ApiProxy> freeProxyList;
        if (bestProxyList.isEmpty()) {
            if (pingSuccessList.isEmpty()) {
                // Path列表全部失效
                if (commonFreeList.isEmpty()) {
                    // COMMON也全部失效
                    Logger.info("UrlEngine", "--->getProxyListByPath: pathAllInvalid & normalAllInvalid, result freeProxyList");
                    // Last resort: the unfiltered common list, with no VIP or ping check; null if
                    // no proxy was ever grouped under "common".
                    freeProxyList = normalProxyMap.get("common");
                } else {
                    Logger.info("UrlEngine", "--->getProxyListByPath: pathAllInvalid but has normal");
                    // Path全部失效，但COMMON有数据
                    freeProxyList = commonFreeList;
                }
            } else {
                Logger.info("UrlEngine", "--->getProxyListByPath: has PATH proxyList");
                // PATH有数据
                freeProxyList = pingSuccessList;
            }
        } else {
            freeProxyList = bestProxyList;
        }
        Logger.info("UrlEngine", "--->getProxyListByPath: PATH[%s], resultProxyList=%s", path, freeProxyList);
        return freeProxyList;
    }

    /**
     * One ping run over a snapshot of the pool. The constructor picks what to ping, run sends one
     * request per proxy, and the OkHttp callbacks record results. A main-thread Handler calls
     * finishPing either when every request has answered or 3 seconds after start, whichever comes
     * first, and finishPing ranks and saves the successes.
     */
    private static final class PingProxyRunnable implements Runnable {
        private final Context context;
        private final ArrayList<ApiProxy> proxiesToPing = new ArrayList<>();
        private final CopyOnWriteArrayList<ApiProxy> pingSuccesses = new CopyOnWriteArrayList<>();
        private final int totalCount;
        /**
         * Shared by every request of this run; it finds the proxy through the request tag
         * "index#startMillis".
         */
        private final Callback pingCallback;
        private final AtomicInteger failCount = new AtomicInteger(0);
        private final AtomicInteger successCount = new AtomicInteger(0);
        /**
         * Id of the thread that built the runnable, not of the executor thread that runs it; used
         * only in log lines.
         */
        private final long threadId;
        /**
         * Runs on the main looper, so finishPing is called from the main thread for both the
         * timeout and the all-done message.
         */
        private final Handler timeoutHandler = new Handler(Looper.getMainLooper(), this::handleTimeoutMessage);
        private long startTime;

        public PingProxyRunnable(Context context) {
            pingCallback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String socketIp = EventListeners.popHostAddress(call);
                    failCount.getAndIncrement();
                    String msg = String.format(Locale.US, "Failure count=%d>>Proxy: %s||Exception: %s",
                            failCount.get(),
                            call.request().url().host(),
                            e.getMessage());
                    Logger.info("TAG_PingProxy", msg);

                    // The tag splits into the index into proxiesToPing and the send time; "2#5000"
                    // means the third proxy, sent at 5000 ms. Failures are reported with size -1
                    // and error code "-1".
                    String tag = (String) call.request().tag();
                    if (tag != null) {
                        String[] array = tag.split("#");
                        int index = Integer.parseInt(array[0]);
                        long start = Long.parseLong(array[1]);

                        ApiProxy proxy = proxiesToPing.get(index);
                        reportProxyData(Long.parseLong(array[1]), call.request().url().toString(), proxy, -1, e.getMessage());

                        Map<String, String> params = new HashMap<>(buildProxyMap(proxy));
                        params.put("error_code", "-1");
                        params.put("error_msg", e.getMessage());
                        String time = BaseApiServiceDelegate.secondsSince(start);
                        params.put("cost_time", time);
                        params.put("socket_ip", socketIp);
                        StatAgent.onEvent(context, "api_fail", params);
                    }

                    // Failure and success share one counter check so the last callback of either
                    // kind ends the run early.
                    if (failCount.get() + successCount.get() == totalCount) {
                        timeoutHandler.sendEmptyMessage(1000);
                    }
                }

                // Any HTTP response, whatever its status, counts as a successful ping; only
                // transport failures go to onFailure.
                @Override
                public void onResponse(Call call, Response response) {
                    String socketIp = EventListeners.popHostAddress(call);
                    handlePingSuccess(call, socketIp, response.code());

                    // The body is closed so the connection is released; its content is never read.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            };
            this.context = context;

            ArrayList<ApiProxy> freeList = new ArrayList<>();
            for (ApiProxy proxy : apiProxies) {
                // In the master app, proxies with ping disabled skip the network and go straight
                // into the results with a fixed 10 ms ping. They are not part of totalCount, so
                // they never trigger the early finish.
                if (AppTypeUtil.isMasterApp(context) && !proxy.isPingEnable()) {
                    proxy.setPing(10);
                    Logger.debug("TAG_PingProxy", "PingProxyRunnable: proxy.ping=false, skip ping & save to result directly");
                    pingSuccesses.add(proxy);
                    continue;
                }

                // Only proxies matching the user's VIP state are pinged. A VIP user with no VIP
                // proxies pings the free ones instead, so the run still produces a ranking.
                if (proxy.isVip() == VpnUserState.isVipActive()) {
                    proxiesToPing.add(proxy);
                }

                if (VpnUserState.isVipActive() && !proxy.isVip()) {
                    freeList.add(proxy);
                }
            }

            if (proxiesToPing.isEmpty() && VpnUserState.isVipActive()) {
                Logger.debug("TAG_PingProxy", "PingProxyRunnable: No VIP proxy to ping...GO ping Free");
                proxiesToPing.addAll(freeList);
            }

            // Fixed at construction: the early finish fires when failures plus successes reach
            // this count.
            totalCount = proxiesToPing.size();
            threadId = Thread.currentThread().getId();
        }

        /**
         * Records one ping outcome for proxy statistics, with the time the proxy's source was last
         * fetched: the remote config fetch time for source 1, the server-guard fetch time for
         * source 2, otherwise 0.
         */
        private synchronized void reportProxyData(long requestTime, String url, ApiProxy proxy, int responseSize, String errorMessage) {
            long lastFetchTimestamp = 0;
            if (proxy.getSource() == 1) {
                if (DeviceInfo.hasFirebase(context)) {
                    RemoteConfigManager config = RemoteConfigManager.getInstance();
                    lastFetchTimestamp = config.getFetchTimeMillis();
                }
            } else if (proxy.getSource() == 2) {
                ServerGuardManager manager = ServerGuardManager.getInstance();
                lastFetchTimestamp = manager.getFetchedTimestamp(context);
            }
            ProxySummary.ProxyData data = ProxySummary.ProxyData.newInstance(requestTime, url,
                    proxy, lastFetchTimestamp, responseSize, errorMessage);
            ProxyStatRecorder recorder = ProxyStatRecorder.getInstance(context);
            recorder.addSummaryData(data);
        }

        /**
         * Builds the event parameters shared by the api_start, api_succeed and api_fail events:
         * proxy host, redirect host, optional ini, source name and fetch time, VPN state,
         * certificate and network state.
         */
        private Map<String, String> buildProxyMap(ApiProxy proxy) {
                Map<String, String> params = new HashMap<>(8, 1);
                String host = Uri.parse(proxy.getProxy()).getHost();
                String hsst = proxy.getHhst();
                params.put("proxy", host);
                params.put("hhst", hsst);
                if (!TextUtils.isEmpty(proxy.getIni())) {
                    params.put("ini", proxy.getIni());
                }
                params.put("proxy_source", proxy.getSourceName());
                if (proxy.getSource() == 1) {
                    if (DeviceInfo.hasFirebase(context)) {
                        RemoteConfigManager config = RemoteConfigManager.getInstance();
                        params.put("proxy_fetched_timestamp", String.valueOf(config.getFetchTimeMillis()));
                    }
                } else if (proxy.getSource() == 2) {
                    ServerGuardManager manager = ServerGuardManager.getInstance();
                    long lastFetchTimestamp = manager.getFetchedTimestamp(context);
                    params.put("proxy_fetched_timestamp", String.valueOf(lastFetchTimestamp));
                }
                params.put("api_name", "ping_proxy");
                String vpnStatus = VpnAgent.getInstance(context).isConnected() ? "1" : "0";
                params.put("vpn_status", vpnStatus);
                params.put("cert", proxy.getCert());
                params.put("network_status", DeviceInfo.getNetworkInfo(context));
                return params;
        }

        /**
         * Records a successful ping: latency is now minus the send time in the tag, so a request
         * sent at 5000 ms and answered at 5350 ms gets ping 350. The HTTP status is passed in the
         * responseSize slot and reported as error_code.
         */
        private synchronized void handlePingSuccess(Call call, String socketIp, int responseSize) {
            successCount.getAndIncrement();
            String tag = (String) call.request().tag();
            if (tag != null) {
                String[] array = tag.split("#");
                int index = Integer.parseInt(array[0]);
                long start = Long.parseLong(array[1]);

                ApiProxy proxy = proxiesToPing.get(index);
                long time = System.currentTimeMillis() - start;
                proxy.setPing(time);
                String msg = String.format(Locale.US, "Successful count=%d>>Proxy: %s || delay=%d",
                        successCount.get(),
                        call.request().url().host(),
                        proxy.getPing());
                Logger.info("TAG_PingProxy", msg);
                pingSuccesses.add(proxy);

                reportProxyData(start, call.request().url().toString(), proxy, responseSize, "null");

                Map<String, String> params = new HashMap<>(buildProxyMap(proxy));

                String timeCost = BaseApiServiceDelegate.secondsSince(start);
                params.put("cost_time", timeCost);
                params.put("socket_ip", socketIp);
                params.put("error_code", String.valueOf(responseSize));
                StatAgent.onEvent(context, "api_succeed", params);
            }

            int fc = failCount.get();
            int sc = successCount.get();
            if (fc + sc == totalCount) {
                timeoutHandler.sendEmptyMessage(1000);
            }
        }

        /**
         * Used only on strings that are already numeric addresses from a DNS result, so the name
         * lookup here parses the literal instead of querying DNS.
         */
        private boolean isIpv6Address(String ipAddress) {
            try {
                InetAddress address = InetAddress.getByName(ipAddress);
                return address instanceof Inet6Address;
            } catch (UnknownHostException e) {
                return false;
            }
        }

        /**
         * Message 1000 means either the 3-second timeout or all requests done; both end the run
         * the same way. Returning false lets the Handler's own handleMessage run as well.
         */
        private boolean handleTimeoutMessage(Message msg) {
            if (msg.what == 1000) {
                String msgStr = "\n=================TIMEOUT=================\n";
                Logger.debug("TAG_PingProxy", msgStr);
                finishPing();
            }
            return false;
        }

        /**
         * Resolves every proxy host of the final ranking into pingResults; called on the executor
         * because lookups block.
         */
        private void resolveResultDns(List<ApiProxy> finalResultList) {
            String regex = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
            Pattern pattern = Pattern.compile(regex);
            for (int i = 0; i < finalResultList.size(); i++) {
                resolveHostDns(finalResultList.get(i).getProxy(), pattern);
            }

            Logger.info("TAG_PingProxy", "finalResultList>>" + finalResultList);
        }

        /**
         * Hosts that are already IPv4 literals need no lookup. Other hosts are resolved with the
         * default HTTP client's DNS, and only non-IPv6 addresses are kept. Errors are logged and
         * skip that host.
         */
        private void resolveHostDns(String originUrl, Pattern pattern) {
            try {
                URL url = new URL(originUrl);
                String host = url.getHost();
                if (TextUtils.isEmpty(host)) {
                    Logger.debug("dnsParse", "error1 " + host);
                    return;
                }
                Matcher matcher = pattern.matcher(host);
                if (matcher.find()) {
                    Logger.debug("dnsParse", "not need dnsparse " + host);
                    return;
                }
                Logger.debug("dnsParse", "host = " + host);
                List<InetAddress> addresses = HttpClientFactory.getDefaultClient().dns().lookup(host);
                for (int i = 0; i < addresses.size(); i++) {
                    Logger.debug("dnsParse", "dns = " + addresses.get(i).getHostAddress());
                    //移除掉所有ipv6的地址信息
                    String ipv6 = addresses.get(i).getHostAddress();
                    if (!isIpv6Address(ipv6)) {
                        pingResults.add(ipv6);
                    }
                }
                Logger.debug("dnsParse", "finished");
            } catch (Exception e) {
                Logger.error("dnsParse", "exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Ranks the successes by ping, keeps at most pingCount, saves them as the best list and
         * resets the run flags. With no successes it returns early, keeping the previous best list
         * and leaving pinging and pingFinished as they were.
         */
        private synchronized void finishPing() {
            // Removing the pending message stops the timeout from calling finishPing again after
            // an early finish.
            timeoutHandler.removeMessages(1000);
            long timeDiff = System.currentTimeMillis() - startTime;
            String msg = String.format(Locale.US, "--->Ping proxy finished, spent %dms", timeDiff);
            Logger.info("TAG_PingProxy", msg);

            long tId = threadId;
            if (pingSuccesses.isEmpty()) {
                msg = String.format(Locale.US, "This time[thread:%d] ping result proxy list is empty, SKIP...[keep history best proxy list]", tId);
                Logger.error("TAG_PingProxy", msg);
                return;
            }

            List<ApiProxy> result = new ArrayList<>(pingSuccesses);
            // Ascending ping, so the fastest proxy comes first; directly added master-app proxies
            // sort as 10 ms.
            Collections.sort(result, new ProxyPingComparator());
            int pingCount = 5;
            JSONObject firebaseJson = fetchFirebaseProxyJson(context);
            if (firebaseJson != null) {
                pingCount = firebaseJson.optInt("proxy_ping_count");
                if (pingCount == 0) {
                    pingCount = 5;
                }
            }

            //Max = pingCount
            if (pingCount < result.size()) {
                // The cap uses the same default of 5 as preparePing, so a full ranking later
                // passes preparePing's size check.
                result = result.subList(0, pingCount);
            }

            msg = String.format(Locale.US, "This time[thread:%d] ping result proxy list is %s", tId, result);
            Logger.error("TAG_PingProxy", msg);
            if (!result.isEmpty()) {
                proxyIndex = random.nextInt(result.size());
                saveBestPingList(context, result);
            }
            // The run's completion time starts the next ping interval checked in preparePing.
            VpnSettings.setLongValue(context, "proxy_ping_interval", System.currentTimeMillis());
            pingFinished = true;
            pinging = false;
            pingResults.clear();

            List<ApiProxy> resultList = result;
            // The result is copied into an effectively final local so the lambda can capture it.
            Runnable runnable = () -> resolveResultDns(resultList);
            PriorityExecutor.getInstance().execute(runnable);
        }

        @Override
        public void run() {
            // Exits without marking a run in progress when block type 6 is active or nothing is
            // eligible; with an empty list totalCount is 0 and no finish message is ever sent.
            if (BlockTestManager.isTypeBlocked(6)) {
                Logger.debug("TAG-BlockTestManager", "Proxy function blocked! Ping SKIP...");
                return;
            }

            if (proxiesToPing.isEmpty()) {
                Logger.error("TAG_PingProxy", "Orz, empty list to ping, SKIP...");
                return;
            }

            pinging = true;
            String msg = String.format(Locale.US, "--->Ping[thread:%d] %s proxy start...", threadId, proxiesToPing.get(0).isVip() ? "VIP" : "Free");
            Logger.info("TAG_PingProxy", msg);
            Request.Builder builder = new Request.Builder()
                    .cacheControl(CacheControl.FORCE_NETWORK);
            startTime = System.currentTimeMillis();
            pingFinished = false;
            // The timeout is armed before any request is sent, so slow or hung proxies cannot hold
            // the run open beyond 3 seconds.
            timeoutHandler.sendEmptyMessageDelayed(1000, 3000L);
            builder.addHeader("User-Agent", "ver=" + DeviceInfo.getVersionCode(context) + "#country=" + DeviceInfo.getRegion(context));
            // The index i becomes the first part of the request tag, which the callbacks use to
            // find the proxy in proxiesToPing.
            for (int i = 0; i < proxiesToPing.size(); i++) {
                ApiProxy proxy = proxiesToPing.get(i);
                try {
                    Logger.info("TAG_PingProxy", "Ping " + proxy.getProxy());
                    //hhst字段做Ping请求优化
                    if (!TextUtils.isEmpty(proxy.getHhst())) {
                        // The builder is reused across proxies, so the Host header must be set or
                        // removed on every iteration; otherwise one proxy's redirect host would
                        // leak into the next request.
                        builder.header("Host", proxy.getHhst());
                    } else {
                        builder.removeHeader("Host");
                    }


                    if (!TextUtils.isEmpty(proxy.getIni())) {
                        // Requests go to the ini edge address when one exists, otherwise to the
                        // proxy URL; either way the ping path is appended directly, so the base
                        // must end with a slash.
                        builder.url(proxy.getIni() + "mms/ping/v1/ping");
                    } else {
                        builder.url(proxy.getProxy() + "mms/ping/v1/ping");
                    }

                    Request request = builder.tag(i + "#" + System.currentTimeMillis()).build();
                    // A client is built per proxy for its certificate, and the event listener lets
                    // the callbacks read the socket address used.
                    OkHttpClient client = HttpClientFactory.createClient(context, proxy.getCert());

                    client = client.newBuilder().eventListenerFactory(EventListeners.FACTORY).build();
                    //如果采用边端直连模式 需要重新设置host对应关系
                    if (!TextUtils.isEmpty(proxy.getIni())) {
                        // With an ini address, host names contained in the ini URL are resolved to
                        // a different host. The proxy URL's host is used when it is an IP literal
                        // or no redirect host is set, and the redirect host otherwise. Other names
                        // use system DNS.
                        final String ini = proxy.getIni();
                        String proxyDate = proxy.getProxy();
                        // 解析host的地址
                        String host = Uri.parse(proxyDate).getHost();
                        //如果有hhst字段则使用hhst字段直接解析
                        final String hhst = proxy.getHhst();
                        String dnsHost = HostCheck.isIpAddress(host) || TextUtils.isEmpty(hhst) ? host : hhst;

                        client = client.newBuilder().dns(new Dns() {

                            @Override
                            public List<InetAddress> lookup(String s) throws UnknownHostException {
                                if (ini.contains(s)) {
                                    Logger.info("TAG_PingProxy","ping lookup dns Address："+dnsHost);
                                    return Dns.SYSTEM.lookup(dnsHost);
                                } else {
                                    return Dns.SYSTEM.lookup(s);
                                }
                            }
                        }).build();
                    }

                    // The start event is logged before enqueueing; an exception while building one
                    // request only skips that proxy.
                    StatAgent.onEvent(context, "api_start", buildProxyMap(proxy));
                    client.newCall(request).enqueue(pingCallback);
                } catch (Exception e) {
                    msg = "Ping exception:" + e.getMessage();
                    Logger.error("TAG_PingProxy", msg);
                }
            }
        }
    }

    /**
     * Orders proxies by ascending ping. Null entries compare as equal to anything, and an
     * exception from getPing also yields 0.
     */
    public static class ProxyPingComparator implements Comparator<ApiProxy> {
        @Override
        public int compare(ApiProxy service1, ApiProxy service2) {
            return comparePing(service1, service2);
        }

        public int comparePing(ApiProxy service1, ApiProxy service2) {
            try {
                if (service1 == null || service2 == null) {
                    return 0;
                }

                if (service1.getPing() > service2.getPing()) {
                    return 1;
                } else if (service1.getPing() < service2.getPing()) {
                    return -1;
                } else {
                    return 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }
}
