/*
 * Builds the DNS and DoH proxy lists from two JSON configs: an encrypted asset bundled with the
 * app (builtin source) and a remote config string (firebase source). Each config is narrowed to
 * the entry for the device region, or to "DEFAULT", and must be version 1. The "server" and "vip"
 * arrays are then turned node by node into ApiProxy objects, one per DGA key, and each is appended
 * to ProxyManager's static lists unless an equal entry is already there. A node with no dga or no
 * types adds nothing.
 */
package co.mellevel.lib.proxy.core;

import app.config.RemoteConfigManager;

import app.util.Logger;
import app.util.DeviceInfo;

import app.dns.DgaResolver;

import app.vpn.CryptoUtils;
import app.vpn.EncryptedFileUtils;
import app.vpn.VpnSettings;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.ProductTypeManager;

import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 代理工具类
 */
public abstract class ProxyUtil {

    private static final String TAG = "TAG_ProxyUtil";

    private static int version;

    /**
     * Returns null if decryption gives empty text or the text is not JSON. A missing version is
     * forced to 1 so getProxyJsonForCountry takes the region branch.
     */
    public static JSONObject loadBuiltinProxy(Context context) {
        String builtInProxyString = EncryptedFileUtils.decryptAssetFile(context, "proxy.builtin", NativeUtils.getLocalCipherKey(context));
        if (TextUtils.isEmpty(builtInProxyString)) {
            Logger.warn(TAG, "builtInProxyString is empty!");
            return null;
        }

        Logger.debug(TAG, "builtInJson: " + builtInProxyString);

        JSONObject proxyJson = null;
        try {
            proxyJson = new JSONObject(builtInProxyString);
            int version = proxyJson.optInt("version");
            if (version == 0) {
                proxyJson.put("version", 1);
                Logger.error(TAG, "Check your builtin config version!!!");
            }
            // The builtin config is narrowed here, which is why loadProxies narrows only the
            // firebase config.
            proxyJson = getProxyJsonForCountry(context, proxyJson);
            return proxyJson;
        } catch (JSONException ignore) {
        }

        return null;
    }

    /**
     * Only version 1 is handled. Entries under "server" become non-VIP and entries under "vip"
     * become VIP.
     */
    public static void dealProxyJson(final Context context, final JSONObject proxyJson, final int source) {
        if (proxyJson == null || proxyJson.length() <= 0) {
            Logger.error(TAG, "dealProxyJson: source[%s] proxy empty, SKIP...", source);
            return;
        }

        version = proxyJson.optInt("version");
        if (version != 1) {
            Logger.error(TAG, "dealProxyJson: only support V1 proxy structure, SKIP...");
            return;
        }

        JSONArray servers = proxyJson.optJSONArray("server");
        dealProxyArray(context, servers, source, false);
        JSONArray vips = proxyJson.optJSONArray("vip");
        dealProxyArray(context, vips, source, true);
    }

    private static void dealProxyNode(Context context, Object node, int source, boolean vip) {
        if (!(node instanceof JSONObject)) return;
        JSONObject objNode = (JSONObject) node;

        objNode.optString("addr");
        String cert = objNode.optString("cert");
        String hhst = objNode.optString("hhst");
        String api = objNode.optString("api");
        String dga = objNode.optString("dga");
        String ini;
        // "ini" may be an array, from which one of several entries is picked at random (a single
        // entry is used directly and an empty array gives ""), or a plain value. A missing key
        // leaves ini null.
        Object iniNode = objNode.opt("ini");
        if (iniNode instanceof JSONArray) {
            JSONArray iniArray = (JSONArray) iniNode;
            if (iniArray.length() > 1) {
                int index = new Random().nextInt(iniArray.length());
                ini = iniArray.optString(index);
            } else {
                ini = iniArray.length() > 0 ? iniArray.optString(0) : "";
            }
        } else {
            ini = (String) iniNode;
        }

        // One port is picked at random from "ports"; with none it stays -1 and ApiProxy splices no
        // port.
        JSONArray portArray = objNode.optJSONArray("ports");
        int port = -1;
        if (portArray != null && portArray.length() > 0) {
            int index = new Random().nextInt(portArray.length());
            port = portArray.optInt(index);
        }

        try {
            api = String.format(Locale.US, api, 2);
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }

        boolean pingEnable = objNode.optBoolean("ping_enable", true);
        JSONArray types = objNode.optJSONArray("types");
        // dga is split on "#": part 0 holds the key(s), part 1 the index, optional part 2 a
        // minimum length (default 367) and optional part 3 a base for the split rule.
        if (!TextUtils.isEmpty(dga) && types != null && types.length() > 0) {
            String[] array = dga.split("#");
            if (array.length < 2) {
                // 至少得指定数量和索引值
                Logger.error(TAG, "DGA must has 2 parts at least, SKIP...【" + dga + "】");
                return;
            }
            String max = array[0];
            // Split rule: parts 0 and 3 must parse as integers with part 0 greater than part 3, or
            // parsing or the modulo throws. Example: "10#i#400#4" gives (hash & 0x7fffffff) % 6 in
            // 0..5, so max is one of "4".."9". This gives each user one key that stays fixed per
            // stored UUID.
            if (shouldUseSplitRule(array.length)) {
                Logger.info(TAG, "V2→分片规则");
                String userId = VpnSettings.getOrCreateUuid(context);
                int hashCode = userId.hashCode();
                int total = Integer.parseInt(max);
                int index = (hashCode & 0x7fffffff) % (total - Integer.parseInt(array[3]));
                max = String.valueOf(Integer.parseInt(array[3]) + index);
            } else {
                // Index rule: part 0 is used as given, and may be a comma-separated list, with one
                // proxy built per key.
                Logger.info(TAG, "V1→索引规则");
            }
            String index = array[1];
            int minLength = 367;
            if (array.length >= 3) {
                minLength = Integer.parseInt(array[2]);
            }
            String keys[] = max.split(",");
            for (String key : keys) {
                String dgaKey = DgaResolver.buildDgaDomain(context, key, index, minLength);
                Logger.debug(TAG, "dealProxyNode: dgaKey=" + dgaKey);
                // No address is set, so getProxy later derives it from hhst.
                ApiProxy apiProxy = new ApiProxy.Builder()
                        .withCert(cert)
                        .withApi(api)
                        .withVip(vip)
                        .withSource(source)
                        .withDga(dgaKey)
                        .withIni(ini)
                        .withHhst(hhst)
                        .withPort(port)
                        .withPingEnable(pingEnable)
                        .build();
                // types is matched by substring on its JSON text, so a node can go into both
                // lists. Because ini and port are picked at random, the same node can produce
                // entries that are not equal and so are not skipped as duplicates.
                if (types.toString().contains("dns") && !ProxyManager.dnsProxies.contains(apiProxy)) {
                    ProxyManager.dnsProxies.add(apiProxy);
                    Logger.debug(TAG, "Do53 proxy added:" + apiProxy);
                }
                if (types.toString().contains("doh") && !ProxyManager.dohProxies.contains(apiProxy)) {
                    ProxyManager.dohProxies.add(apiProxy);
                    Logger.debug(TAG, "Doh proxy added:" + apiProxy);
                }
            }
        }
    }

    /**
     * Needs at least four dga parts and the Pro app type; otherwise the index rule applies.
     */
    private static boolean shouldUseSplitRule(int length) {
        ProductTypeManager.AppType appType = ProductTypeManager.getType();
        return length >= 4 && appType == ProductTypeManager.AppType.Pro;
    }

    private static void dealProxyArray(Context context, JSONArray proxyArray, int source, boolean vip) {
        if (proxyArray != null && proxyArray.length() > 0) {
            for (int i = 0; i < proxyArray.length(); i++) {
                dealProxyNode(context, proxyArray.opt(i), source, vip);
            }
        }
    }


    /**
     * proxy_server_config
     *
     * @param context
     * @return
     */
    private static JSONObject loadFirebaseProxyJson(Context context) {
        Logger.info(TAG, "firebaseProxyJson: ");
        JSONObject firebaseProxyJson = null;
        // First tries the remote string as plain JSON. Only if that fails is it decrypted from
        // base64 with the local key and parsed again. Returns null if the string is empty, the key
        // is empty, decryption gives nothing, or neither form parses.
        String configString = RemoteConfigManager.getInstance().getOnlineString("proxy_server_config");
        if (TextUtils.isEmpty(configString)) return null;

        Logger.debug(TAG, "configString: " + configString);

        try {
            firebaseProxyJson = new JSONObject(configString);
        } catch (Exception ignore) {
        }
        if (firebaseProxyJson != null) {
            Logger.debug(TAG, "Firebase proxy json of v%d structure=%s", firebaseProxyJson.optInt("version"), firebaseProxyJson);
            return firebaseProxyJson;
        }

        String localCipherKey = NativeUtils.getLocalCipherKey(context);
        if (TextUtils.isEmpty(localCipherKey)) return null;
        String config2String = CryptoUtils.decryptBase64ToString24(configString, localCipherKey);
        Logger.debug(TAG, "decrypt configString: " + config2String);

        if (TextUtils.isEmpty(config2String)) return null;
        try {
            firebaseProxyJson = new JSONObject(config2String);
        } catch (Exception ignore) {
        }
        if (firebaseProxyJson != null) {
            Logger.debug(TAG, "Firebase proxy decrypt 2 json of v%d structure=%s", firebaseProxyJson.optInt("version"), firebaseProxyJson);
            return firebaseProxyJson;
        }

        return null;
    }

    /**
     * 加载代理
     *
     * @param context
     */
    public static void loadProxies(Context context) {
        // Builtin entries are added first, so a firebase entry equal to one already added is
        // skipped.
        JSONObject builtinProxyJson = loadBuiltinProxy(context);
        dealProxyJson(context, builtinProxyJson, ApiProxy.SOURCE_BUILTIN);
        JSONObject firebaseProxyJson = loadFirebaseProxyJson(context);
        firebaseProxyJson = getProxyJsonForCountry(context, firebaseProxyJson);
        dealProxyJson(context, firebaseProxyJson, ApiProxy.SOURCE_FIREBASE);
    }

    /**
     * 按国家取出代理配置
     *
     * @param rawJson
     * @return
     */
    private static JSONObject getProxyJsonForCountry(Context context, JSONObject rawJson) {
        Logger.info(TAG, "--->getProxyJson==>json: " + rawJson);
        if (null == rawJson) {
            return null;
        }

        // For version 1, takes the object stored under the region string, or "DEFAULT" if there is
        // none, and copies the version into it so dealProxyJson accepts it; null if neither
        // exists. Any other version is returned whole with that version written in (0 when
        // missing), which dealProxyJson then rejects.
        JSONObject proxyJson = null;
        int version = rawJson.optInt("version");
        try {
            if (version == 1) {
                String country = DeviceInfo.getRegion(context);
                JSONObject combine = rawJson.optJSONObject(country);
                proxyJson = combine != null ? combine : rawJson.optJSONObject("DEFAULT");
                if (proxyJson != null) proxyJson.put("version", version);
                Logger.debug(TAG, "--->getProxyJson: country=" + country + "||proxyJson=" + proxyJson);
            } else {
                rawJson.put("version", version);
                proxyJson = rawJson;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return proxyJson;
    }
}
