/*
 * Collects the app's static VPN helpers: reads feature switches and values from the manifest
 * meta-data, creates and keeps the device id and VPN credentials in VpnSettings, builds signed
 * HTTP headers for API calls, and reports stat events. Server lists move through encrypted cache
 * files: writeServerCache and saveBackupServers write them, the read* methods and
 * groupBackupServers read them back, and saveServerAreas writes per-protocol JSON area files that
 * loadServerAreas reads for the current protocol. Several results (protocol flags, Android id,
 * device id, country names) are kept in static fields after the first lookup and reused for the
 * rest of the process.
 */
package app.vpn;

import analytics.ErrorReporter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;

import app.api2.MainApiDelegate;
import app.config.RemoteConfigManager;
import app.resource4.Strings;
import app.userprop.UserPropertyUtil;
import app.util.DeviceInfo;
import app.util.Logger;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.Http422Exception;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.stat.StatAgent;

import com.mellevel.spkv.SpKV;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.UserInfo;
import ssr.AutoSwitchConfig;

/**
 * Declared abstract with only static members, so it is used through the class name and never
 * instantiated here.
 */
public abstract class VpnHelper {
    /**
     * Each of these three flags stays null until its first lookup; after that the stored value,
     * including a false caused by a failed lookup, is returned for the rest of the process.
     */
    private static Boolean openvpnEnabled;
    private static Boolean ssrEnabled;
    private static Boolean strongswanEnabled;
    /**
     * Filled by getAndroidId; a null or empty read leaves it open to another read on the next
     * call.
     */
    private static String androidId;
    /**
     * Country code to display name, built lazily by getCountryName or eagerly by initCountryNames.
     */
    private static Map countryNames;
    /**
     * Once set, getDeviceId returns it without touching storage again.
     */
    private static String cachedDeviceId;

    /**
     * generateToken only indexes this with values 0 to 15, so both its random digits and its check
     * digit become lowercase hex characters.
     */
    private final static char hexDigits[] = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static String getMetaString(Context context, String key, String defaultValue) {
        try {
            // Any failure, such as a failed package lookup or a manifest with no meta-data block,
            // is caught below and turns into defaultValue.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData.getString(key);
            // An empty string counts as absent, so a key declared with an empty value also yields
            // defaultValue.
            if (value != null && value.length() > 0) {
                return value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static String getAndroidId(Context context) {
        // TextUtils.isEmpty covers both null and "", so only a non-empty id is cached.
        if (TextUtils.isEmpty(androidId)) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    public static String getDeviceId(Context context) {
        if (cachedDeviceId != null) {
            return cachedDeviceId;
        }

        // Lookup order is memory, then the persisted id, then a newly generated one, which is
        // written back so the same id survives restarts.
        cachedDeviceId = VpnSettings.getDeviceId(context);
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = generateDeviceId(context);
            VpnSettings.setDeviceId(context, cachedDeviceId);
        }
        return cachedDeviceId;
    }

    public static boolean shouldRefreshUserName(Context context) {
        // Due only for a name that already passes isValidUserName and only when at least
        // 604,800,000 ms (7 days) have passed since the stored time; a missing timestamp reads as
        // 0, so the first check for a valid name is due.
        return VpnHelper.isValidUserName(VpnSettings.getVpnAccount(context))
                && System.currentTimeMillis() - VpnSettings.openStore(context).decodeLong("u_name_refresh", 0) >= 7 * 24 * 3600 * 1000L;
    }

    public static void refreshUserName(Context context) {
        try {
            Logger.warn("api-activate", "activate start2");
            String url = MainApiDelegate.activateUser(context);
            if (!TextUtils.isEmpty(url)) {
                // The timestamp is written before the JSON is parsed, so a body that fails to
                // parse still delays the next refresh by a week, while an empty response leaves it
                // unchanged and the next check retries.
                VpnSettings.openStore(context).encode("u_name_refresh", System.currentTimeMillis());
                JSONObject json = new JSONObject(url);
                // Each credential is replaced only when the response carries a non-empty value;
                // otherwise the stored one is kept.
                if (json.has("user_name") && !TextUtils.isEmpty(json.getString("user_name"))) {
                    VpnSettings.setVpnAccount(context, json.getString("user_name"));
                }
                if (json.has("user_passwd") && !TextUtils.isEmpty(json.getString("user_passwd"))) {
                    VpnSettings.setVpnPassword(context, json.getString("user_passwd"));
                }
            }
        } catch (Exception err) {
            // Any exception from the request or the parsing is logged and swallowed, so callers
            // get no signal of failure.
            Logger.error("api-activate", "activate2 json exception");
        }
    }

    /**
     * Returns the stored VPN user name, generating and saving one if none exists.
     */
    public static String getUserName(Context context) {
        String name = VpnSettings.getVpnAccount(context);
        if (TextUtils.isEmpty(name)) {
            name = VpnHelper.generateToken();
            VpnSettings.setVpnAccount(context, name);
        }
        return name;
    }

    public static String getUserPassword(Context context) {
        // Mirrors getUserName for the password: a missing value is replaced by a new token and
        // saved.
        String password = VpnSettings.getVpnPassword(context);
        if (TextUtils.isEmpty(password)) {
            password = VpnHelper.generateToken();
            VpnSettings.setVpnPassword(context, password);
        }
        return password;
    }

    private static String generateDeviceId(Context context) {
        // The id is the MD5 hex of the UUID VpnSettings keeps, so it stays the same as long as
        // that UUID does.
        return CryptoUtils.md5Hex(VpnSettings.getOrCreateUuid(context));
    }

    public static boolean is64Bit() {
        return android.os.Process.is64Bit();
    }

    public static boolean isTurboLite(Context context) {
        // Compares the manifest app_type with the TurboLite code from ProductTypeManager.
        return getAppType(context) == ProductTypeManager.AppType.TurboLite.intValue();
    }

    private static boolean isIpv6Address(String ip) {
        try {
            // In resolveDomainToIp the input is already an address literal, so getByName only
            // parses it; a string that cannot be parsed gives false.
            return InetAddress.getByName(ip) instanceof Inet6Address;
        } catch (UnknownHostException ignored) {
            return false;
        }
    }

    public static boolean isQueryRemain(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Defaults to true both when the key is absent and when the lookup fails.
            return info.metaData.getBoolean("query_remain", true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Generates a 20-character token: 't', 18 random hex digits and a check digit.
     */
    private static String generateToken() {
        // Digits are drawn from 0 to 15; since 256 is a multiple of 16, (byte & 0xFF) % 16 gives
        // each digit the same chance.
        final int base = hexDigits.length;
        final int count = 18;
        StringBuilder sb = new StringBuilder(20);
        sb.append('t');
        Random rand = new SecureRandom();
        byte[] randomBytes = new byte[count];
        int[] data = new int[count];
        rand.nextBytes(randomBytes);
        for (int i = 0; i < count; i++) {
            data[i] = (randomBytes[i] & 0xFF) % base;
        }

        // Running check state starts at 16; after each digit k it becomes ((k + state) mod 16,
        // with 0 turned into 16) * 2 mod 17, which keeps it in 1 to 16. Example: digit 3 gives
        // (3+16)%16 = 3 and state 6; then digit 5 gives (5+6)%16 = 11 and state 22%17 = 5.
        int lastValue = base;
        int k;
        for (int i = 0; i < count; i++) {
            k = data[i];
            sb.append(hexDigits[k]);
            k = (k + lastValue) % base;
            k = (k == 0) ? base : k;
            lastValue = (k * 2) % (base + 1);
        }

        // Check digit is picked from the final state: state 1 gives 0 and any other state s from 2
        // to 16 gives 17 - s, so a final state of 5 gives 12, written as 'c'.
        k = 0;
        if (lastValue == 0) {
            k = 1;
        } else if (lastValue != 1) {
            k = base + 1 - lastValue;
        }
        // Total length is 1 + 18 + 1 = 20, which with the 't' prefix is exactly what
        // isValidUserName checks.
        sb.append(hexDigits[k]);
        return sb.toString();
    }

    public static String getDeviceModel() {
        String model = Build.MODEL;
        try {
            // URLEncoder writes spaces as '+', which is replaced with %20, so "Pixel 7" becomes
            // "Pixel%207"; if encoding fails the raw model is returned after the error is
            // reported.
            model = URLEncoder.encode(model, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }
        return model;
    }

    public static String getDeviceName(Context context) {
        String deviceName = Build.MANUFACTURER;
        // Before API 25, or with no context, the manufacturer is used; from API 25 the device name
        // from global settings replaces it.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        try {
            // Encoded the same way as getDeviceModel, since the value is sent as the X-Device-Name
            // header.
            deviceName = URLEncoder.encode(deviceName, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }
        return deviceName;
    }

    public static String getFilePath(Context context, String name) {
        // Plain path join under the app-private files directory; every cache and area file name in
        // this class goes through here.
        return context.getFilesDir().getAbsolutePath() + File.separator + name;
    }

    public static boolean isOpenVpnEnabled(Context context) {
        // The manifest is read only on the first call; a failed lookup caches false for the
        // process.
        if (openvpnEnabled == null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                openvpnEnabled = info.metaData.getBoolean("openvpn", false);
            } catch (Throwable ignored) {
                openvpnEnabled = false;
            }
        }
        return openvpnEnabled;
    }

    public static boolean isVestEnabled(Context context) {
        // 32-bit APK on systems below Android 9 is not supported
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && !VpnHelper.is64Bit()) {
            Logger.error("openvpn", "isSupportPluginVest: false >> 32bit-APK with system below Android 9");
            return false;
        }

        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Unlike the OpenVPN and SSR flags this result is not cached, so the manifest is read
            // on every call.
            return info.metaData.getBoolean("vest", false);
        } catch (Throwable ignored) {
        }
        return false;
    }

    public static boolean isWisPluginEnabled(Context context) {
        String externalPlugins = getExternalPlugins(context);
        if (!TextUtils.isEmpty(externalPlugins)) {
            // Only the text between the first '=' and the next one is checked: "k=wis" gives true,
            // while a value with no '=' gives false.
            String[] parts = externalPlugins.split("=");
            return parts.length > 1 && parts[1].contains("wis");
        }
        return false;
    }

    public static boolean isXrayEnabled(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getBoolean("xray", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isProtocolEnabled(Context context, int protocol) {
        // Two protocol codes share the SSR switch, and any code not listed here is reported as
        // disabled.
        if (protocol == 16 || protocol == 512) {
            return isSsrEnabled(context);
        } else if (protocol == 4) {
            return isStrongswanEnabled(context);
        } else if (protocol == 3) {
            return isOpenVpnEnabled(context);
        } else if (protocol == 128) {
            return isWireguardEnabled(context);
        }
        return false;
    }

    public static boolean isSsrEnabled(Context context) {
        if (ssrEnabled == null) {
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                ssrEnabled = info.metaData.getBoolean("ssr", false);
            } catch (Throwable ignored) {
                ssrEnabled = false;
            }
        }
        return ssrEnabled;
    }

    public static boolean isStrongswanEnabled(Context context) {
        if (strongswanEnabled == null) {
            // The remote deny list is checked before the manifest: a user group starting with any
            // listed prefix disables strongSwan whatever the manifest says.
            JSONObject object = RemoteConfigManager.getInstance().getOnlineJsonOnly("disable_strongswan_config");
            if (object != null) {
                JSONArray groups = object.optJSONArray("user_groups");
                if (groups != null) {
                    String tag = VpnSettings.getUserGroup(context);
                    boolean matched = false;
                    if (!TextUtils.isEmpty(tag)) {
                        for (int i = 0; i < groups.length(); i++) {
                            String group = groups.optString(i);
                            // Prefix match, so an entry "beta" matches a tag "beta_2"; empty
                            // entries are skipped, since an empty prefix would match every tag.
                            if (!TextUtils.isEmpty(group) && tag.startsWith(group)) {
                                matched = true;
                                break;
                            }
                        }
                    }
                    if (matched) {
                        strongswanEnabled = false;
                        return false;
                    }
                }
            }
            try {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // Reached when there is no remote config, no user_groups array, an empty tag, or
                // no match; the value read here is cached, so a remote config that arrives later
                // in the process has no effect.
                strongswanEnabled = info.metaData.getBoolean("strongswan", false);
            } catch (Throwable ignored) {
                strongswanEnabled = false;
            }
        }
        return strongswanEnabled;
    }

    public static boolean isWireguardEnabled(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getBoolean("wireguard", false);
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static String getExternalPlugins(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Null when the key is missing or the lookup fails; isWisPluginEnabled treats that as
            // no plugin.
            return info.metaData.getString("external_plugins");
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean isValidUserName(String userName) {
        // Accepts the shape generateToken produces, a 't' followed by 19 more characters; the
        // characters after the prefix are not checked.
        return userName != null && userName.startsWith("t") && userName.length() == 20;
    }

    public static Map groupBackupServers(Context context) {
        // Decrypted with the local cipher key; a null result from a missing or unreadable file is
        // treated as an empty list, which gives an empty map.
        List<VpnServer> backupServers = (List<VpnServer>) EncryptedFileUtils.decryptFileToList(getFilePath(context, "backup_servers.ser"), NativeUtils.getLocalCipherKey(context));

        if (backupServers == null) {
            backupServers = new ArrayList<>();
        }

        Map<String, List<VpnServer>> result = new HashMap<>();
        if (!backupServers.isEmpty()) {
            for (VpnServer server : backupServers) {
                // Servers with equal getServerKey values share one list, created on the first
                // server of that key, so no list in the map is empty.
                String key = VpnHelper.getServerKey(server);
                if (!result.containsKey(key)) {
                    List<VpnServer> servers = new ArrayList<>();
                    result.put(key, servers);
                }
                result.get(key).add(server);
            }

            // Higher load first
            Comparator<VpnServer> comp = new Comparator<VpnServer>() {
                @Override
                public int compare(VpnServer o1, VpnServer o2) {
                    if (o1.load > o2.load) {
                        return -1;
                    } else if (o1.load < o2.load) {
                        return 1;
                    }
                    return 0;
                }
            };

            for (List<VpnServer> servers : result.values()) {
                // Each group is sorted on its own with the comparator above: loads 30, 80, 50
                // become 80, 50, 30, and equal loads keep their order because Collections.sort is
                // stable.
                Collections.sort(servers, comp);
            }
        }
        return result;
    }

    /**
     * Maps ISO country codes to their display names.
     */
    private static Map loadCountryNames() {
        Map map = new HashMap();
        // Names come from the default locale; many locales share a country code and later ones
        // write the same name again, while language-only locales have an empty country and are
        // skipped.
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            String country = locale.getCountry();
            if (country == null || country.length() == 0) {
                continue;
            }
            String displayName = locale.getDisplayCountry();
            map.put(country, displayName);
        }
        return map;
    }

    public static String getCountryName(String country) {
        if (countryNames == null) {
            countryNames = loadCountryNames();
        }

        String name = (String) countryNames.get(country);
        // An unknown code, or null, is returned unchanged, so "XX" gives "XX".
        return name != null ? name : country;
    }

    public static List loadValidCachedServers(Context context) {
        return readServerCache(context, "server_valid_cached.ser");
    }

    public static List loadValidIpsecServers(Context context) {
        return readServerCacheFile(context, "server_valid_cached_ipsec.ser");
    }

    public static List readSsrServerCache(Context context, boolean inno) {
        String path = inno ? "server_valid_cached_innossr.ser" : "server_valid_cached_ssr.ser";
        // The flag picks between the innossr and ssr cache files, the same names writeServerCache
        // uses for issrServers and ssrServers.
        return readServerCacheByName(context, path);
    }

    public static List readWgServerCache(Context context) {
        return readServerCacheByName(context, "server_valid_cached_wg.ser");
    }

    public static List readWgServerList(Context context, String path) {
        String filePath = getFilePath(context, "server_valid_cached_wg.ser");
        // Reads the same wg cache file as readWgServerCache, with the same delete-on-empty
        // behaviour.
        List<VpnServer> list = EncryptedFileUtils.decryptFileToList(filePath, NativeUtils.getLocalCipherKey(context));
        if (list != null && !list.isEmpty()) {
            return list;
        }

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        return new ArrayList();
    }

    private static String toHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and is written "ff";
            // the high nibble goes first, so 0x3F becomes "3f".
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexArray[v >>> 4];
            hexChars[i * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String readAssetText(Context context, String fileName) {
        InputStream socketKeyStream = null;
        InputStreamReader socketKeyReader = null;
        try {
            socketKeyStream = context.getAssets().open(fileName);
            socketKeyReader = new InputStreamReader(socketKeyStream, "UTF-8");

            char buff[] = new char[8 * 1024];
            int len = 0;
            StringBuilder builder = new StringBuilder();
            // read returns -1 at the end of the asset, which ends the loop; text is gathered in
            // chunks of up to 8 KiB.
            while ((len = socketKeyReader.read(buff, 0, buff.length)) > 0) {
                builder.append(buff, 0, len);
            }
            return builder.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (socketKeyStream != null) {
                closeQuietly(socketKeyStream);
            }
            if (socketKeyReader != null) {
                try {
                    socketKeyReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static List loadServerAreas(Context context) {
        List result = new ArrayList();
        try {
            // The protocol names match the file names saveServerAreas writes; any other value,
            // including "ov" or null, falls back to server_areas.json.
            final String protocol = VpnAgent.getInstance(context).getCurrentProtocol();
            String filePath;
            if (TextUtils.equals(protocol, "ipsec")) {
                filePath = VpnHelper.getFilePath(context, "server_areas_ipsec.json");
            } else if (TextUtils.equals(protocol, "ssr")) {
                filePath = VpnHelper.getFilePath(context, "server_areas_ssr.json");
            } else if (TextUtils.equals(protocol, "issr")) {
                filePath = VpnHelper.getFilePath(context, "server_areas_issr.json");
            } else if (TextUtils.equals(protocol, "wg")) {
                filePath = VpnHelper.getFilePath(context, "server_areas_wg.json");
            } else {
                filePath = VpnHelper.getFilePath(context, "server_areas.json");
            }

            // A missing file gives an empty list; a parse error is swallowed and returns whatever
            // areas were added before it.
            if (new File(filePath).exists()) {
                JSONArray servers = new JSONArray(EncryptedFileUtils.readPlainFileToString(filePath, "UTF-8"));
                for (int i = 0; i < servers.length(); i++) {
                    String area = servers.getString(i);
                    result.add(area);
                }
            }
        } catch (Throwable ignored) {

        }
        return result;
    }

    public static void saveServerAreas(Context context, List<VpnServer> serverList) {
        // One set per protocol removes duplicate keys; servers with any other protocol string are
        // left out of every file.
        Set<String> areas = new HashSet<>();
        Set<String> ipsecAreas = new HashSet<>();
        Set<String> ssrAreas = new HashSet<>();
        Set<String> innossrAreas = new HashSet<>();
        Set<String> wgAreas = new HashSet<>();
        boolean foundSpZone = false;
        boolean foundIkSpZone = false;
        boolean foundSsrSpZone = false;
        boolean foundIssrSpZone = false;
        boolean foundWgSpZone = false;
        for (VpnServer server : serverList) {
            final String key = VpnHelper.getServerKey(server);
            if (TextUtils.equals(server.protocol, "ov")) {
                areas.add(key);
                // isRestrictedArea is given the whole server key, so a keyword in the flag, area
                // or type part all count; a key containing "Netflix US" sets the flag.
                if (!foundSpZone && VpnHelper.isRestrictedArea(key)) {
                    foundSpZone = true;
                }
            } else if (TextUtils.equals(server.protocol, "ipsec")) {
                ipsecAreas.add(key);
                if (!foundIkSpZone && VpnHelper.isRestrictedArea(key)) {
                    foundIkSpZone = true;
                }
            } else if (TextUtils.equals(server.protocol, "ssr")) {
                ssrAreas.add(key);
                if (!foundSsrSpZone && VpnHelper.isRestrictedArea(key)) {
                    foundSsrSpZone = true;
                }
            } else if (TextUtils.equals(server.protocol, "issr")) {
                innossrAreas.add(key);
                if (!foundIssrSpZone && VpnHelper.isRestrictedArea(key)) {
                    foundIssrSpZone = true;
                }
            } else if (TextUtils.equals(server.protocol, "wg")) {
                wgAreas.add(key);
                if (!foundWgSpZone && VpnHelper.isRestrictedArea(key)) {
                    foundWgSpZone = true;
                }
            }
        }

        // Stored before the files are written, so these flags are updated even if a write below
        // fails.
        VpnSettings.setHasSpecialServers(context, foundSpZone, foundIkSpZone, foundSsrSpZone, foundIssrSpZone, foundWgSpZone);

        try {
            // Each set is written as a JSON array of key strings in no fixed order, since HashSet
            // has none; an empty set writes "[]" rather than removing the file.
            JSONArray ja = new JSONArray(areas);
            EncryptedFileUtils.writePlainString(VpnHelper.getFilePath(context, "server_areas.json"), ja.toString(), "UTF-8");

            ja = new JSONArray(ipsecAreas);
            EncryptedFileUtils.writePlainString(VpnHelper.getFilePath(context, "server_areas_ipsec.json"), ja.toString(), "UTF-8");

            ja = new JSONArray(ssrAreas);
            EncryptedFileUtils.writePlainString(VpnHelper.getFilePath(context, "server_areas_ssr.json"), ja.toString(), "UTF-8");

            ja = new JSONArray(innossrAreas);
            EncryptedFileUtils.writePlainString(VpnHelper.getFilePath(context, "server_areas_issr.json"), ja.toString(), "UTF-8");

            ja = new JSONArray(wgAreas);
            EncryptedFileUtils.writePlainString(VpnHelper.getFilePath(context, "server_areas_wg.json"), ja.toString(), "UTF-8");

            // The reload runs only after all five files are written; any exception above skips the
            // remaining writes and the reload.
            AutoSwitchConfig.reload(context);
        } catch (Throwable ignored) {

        }
    }

    public static boolean isRestrictedServer(VpnServer server) {
        if (server == null || TextUtils.isEmpty(server.area)) return false;

        // Lower-casing with Locale.US and removing all whitespace makes matching ignore case and
        // spacing: "Disney Plus UK" becomes "disneyplusuk" and matches "disney". Matches are plain
        // substrings, so "bt" matches any area with those two letters together.
        String zone = server.area.toLowerCase(Locale.US).replaceAll("\\s", "");
        return zone.contains("amazon") || zone.contains("bbc") || zone.contains("disney") || zone.contains("fox")
                || zone.contains("freefire") || zone.contains("game") || zone.contains("hotstar") || zone.contains("iqiyi")
                || zone.contains("music") || zone.contains("netflix") || zone.contains("pubg") || zone.contains("skygo")
                || zone.contains("spotify") || zone.contains("tf1") || zone.contains("video") || zone.contains("bt")
                || zone.contains("wechat") || zone.contains("tiktok")
                || zone.contains("pubglite") || zone.contains("shelter")
                || zone.contains("clashclans") || zone.contains("callduty") || zone.contains("lords") || zone.contains("garena")
                || zone.contains("youtube") || zone.contains("hulu") || zone.contains("hbo") || zone.contains("espn") || zone.contains("7plus")
                || zone.contains("itv") || zone.contains("channel") || zone.contains("servustv")
                || zone.contains("@#");
    }

    public static boolean isRestrictedArea(String area) {
        if (TextUtils.isEmpty(area)) return false;

        // Same normalising as isRestrictedServer, but this keyword list has no "itv", "channel" or
        // "servustv", so areas with those words match isRestrictedServer but not this method.
        String zone = area.toLowerCase(Locale.US).replaceAll("\\s", "");
        return zone.contains("amazon") || zone.contains("bbc") || zone.contains("disney") || zone.contains("fox")
                || zone.contains("freefire") || zone.contains("game") || zone.contains("hotstar") || zone.contains("iqiyi")
                || zone.contains("music") || zone.contains("netflix") || zone.contains("pubg")
                || zone.contains("pubglite") || zone.contains("clashclans") || zone.contains("callduty")
                || zone.contains("shelter") || zone.contains("lords") || zone.contains("garena")
                || zone.contains("skygo") || zone.contains("spotify")
                || zone.contains("tf1") || zone.contains("video") || zone.contains("bt") || zone.contains("wechat") || zone.contains("tiktok")
                || zone.contains("youtube") || zone.contains("hulu") || zone.contains("hbo") || zone.contains("espn") || zone.contains("7plus")
                || zone.contains("@#")
                ;
    }

    public static String getServerKey(VpnServer server) {
        // The is_promoting value is part of the key only for servers without a tag, giving
        // flag:area:is_promoting:type, while tagged servers get flag:area:type.
        if (TextUtils.isEmpty(server.tag)) {
            return server.flag + ":" + server.area + ":" + server.is_promoting + ":" + server.serverType.type;
        }
        return server.flag + ":" + server.area + ":" + server.serverType.type;
    }

    public static UserInfo activateUser(Context context) {
        try {
            Logger.warn("api-activate", "activate start");
            String result = MainApiDelegate.activateUser(context);
            Logger.warn("api-activate", "activate result received");
            // A JSONException or an HTTP 422 from the request gives null; parseActivationResponse
            // handles its own JSON errors and returns null for an empty body.
            return VpnHelper.parseActivationResponse(context, result);
        } catch (JSONException e) {
            Logger.error("api-activate", "activate json exception");
        } catch (Http422Exception e) {
            Logger.error("api-activate", "activate http 422 exception");
        }
        return null;
    }

    public static UserInfo parseActivationResponse(Context context, String result) {
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject root = new JSONObject(result);
                UserInfo userInfo = new UserInfo();
                // token, activated_at and user_id are required, and a missing one throws and gives
                // null; the activation time is saved before user_id is read, so it is kept even
                // when user_id is missing.
                userInfo.token = root.getString("token");
                userInfo.activatedAt = root.getString("activated_at");
                VpnSettings.setActivateTime(context, userInfo.activatedAt);
                userInfo.userId = root.getInt("user_id");
                // A user id of 0 is not saved, so any previously stored id stays; a stat event
                // with the value read as a long is sent instead.
                if (userInfo.userId == 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_id", String.valueOf(root.optLong("user_id")));
                    StatAgent.onEvent(context, "user_id_return_0", params);
                } else {
                    VpnSettings.setUserId(context, userInfo.userId);
                }
                // Defaults to -1 when absent, and the >= -1 check below passes for that default,
                // so -1 is reported too; only values below -1 are skipped.
                userInfo.activatedHours = root.optInt("activated_hours", -1);

                // The error reporter gets the user id even when it is 0.
                ErrorReporter.getInstance().setUserId(context, String.valueOf(userInfo.userId));
                if (userInfo.activatedHours >= -1) {
                    UserPropertyUtil.reportProperty(context, "activated_hours", String.valueOf(userInfo.activatedHours));
                }

                // Optional credentials in the response replace the stored ones only when
                // non-empty, as in refreshUserName.
                if (root.has("user_name") && !TextUtils.isEmpty(root.getString("user_name"))) {
                    VpnSettings.setVpnAccount(context, root.getString("user_name"));
                }
                if (root.has("user_passwd") && !TextUtils.isEmpty(root.getString("user_passwd"))) {
                    VpnSettings.setVpnPassword(context, root.getString("user_passwd"));
                }
                return userInfo;
            }
        } catch (JSONException e) {
            Logger.error("api-activate", "createVpnUser json exception");
        }
        return null;
    }

    /**
     * User name with an optional account prefix and, for known app types, the app type prefix.
     */
    public static String buildVpnUserName(Context context) {
        String name = getUserName(context);
        // The account prefix is added only for a positive user id and a non-empty prefix, giving
        // "prefix_t..." where t... is the stored name.
        if (VpnUserState.userInfo != null && VpnUserState.userInfo.userId > 0) {
            String prefix = VpnAgent.getInstance(context).getUserNamePrefix();
            if (!TextUtils.isEmpty(prefix)) {
                name = prefix + "_" + name;
            }
        }
        int appType = getAppType(context);
        // For the five listed app types the result is "N_" plus the name, where N is the manifest
        // app_type, giving for example "N_prefix_t..."; any other app type, including the -1 from
        // a failed lookup, gets the name alone.
        if (appType != ProductTypeManager.AppType.Master.intValue() && appType != ProductTypeManager.AppType.ProLite.intValue()
                && appType != ProductTypeManager.AppType.Pro.intValue()
                && appType != ProductTypeManager.AppType.TurboLite.intValue()
                && appType != ProductTypeManager.AppType.Turbo.intValue()) {
            return name;
        }
        return getAppType(context) + "_" + name;
    }

    public static String buildUserAgent(Context context) {
        String versionName = DeviceInfo.getVersionName(context);
        // All whitespace is removed from the app name, so "My App" at version 1.2 gives
        // "MyApp/1.2(Android)" with no space before the suffix.
        String appName = context.getString(Strings.app_name).replaceAll("\\s+", "");
        String userAgent = new StringBuilder(appName).append("/").append(versionName)
                .toString();
        userAgent = userAgent + "(Android)";
        return userAgent;
    }

    /**
     * X-Auth-Token 接口唯一标识：将 apk_sign、app_package_name、app_ver_code、app_ver_name、nonce、auth_appkey
     * 及其取值按顺序拼接起来，并使用SHA-1做hash
     *
     * @param nonceStr
     */
    public static String computeApiSignature(Context context, String nonceStr) {
        try {
            // The server must build the same string in the same order to check the hash; a new
            // nonce per request makes each token different even when the other values stay the
            // same.
            String apiKey = NativeUtils.getApiHeaderKey(context);
            String source = new StringBuilder(50).append("apk_sign").append(apiKey)
                    .append("app_package_name").append(context.getPackageName())
                    .append("app_ver_code").append(DeviceInfo.getVersionCode(context))
                    .append("app_ver_name").append(DeviceInfo.getVersionName(context))
                    .append("nonce").append(nonceStr)
                    .append("auth_appkey").append(VpnHelper.getMetaString(context, "auth_key", ""))
                    .toString();

            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            digest.update(source.getBytes());

            // SHA-1 gives 20 bytes, so the token is 40 lowercase hex characters; any exception
            // gives null, which the header builders store as the X-Auth-Token value.
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }

    public static Map buildApiHeaders(Context context) {
        // The nonce is a decimal number from 0 to 9,999,999, and the same string goes into both
        // the signature and X-Nonce so the server can recompute the token.
        int nonce = new Random().nextInt(10000000);
        String nonceStr = String.valueOf(nonce);
        return buildApiHeadersWithNonce(context, nonceStr);
    }


    public static Map buildApiHeadersWithNonce(Context context, String nonceStr) {
        // Holds the same headers as buildBaseHeaders plus X-Accept-Encoding, which is the only
        // difference between the two maps.
        Map headers = new HashMap(14);
        headers.put("X-Auth-Token", VpnHelper.computeApiSignature(context, nonceStr));
        headers.put("X-App-Type", String.valueOf(VpnHelper.getAppType(context)));
        headers.put("X-App-Package-Name", context.getPackageName());
        headers.put("X-App-Ver-Code", String.valueOf(DeviceInfo.getVersionCode(context)));
        headers.put("X-App-Ver-Name", DeviceInfo.getVersionName(context));
        headers.put("X-Nonce", nonceStr);
        headers.put("Accept-Language", Locale.getDefault().toString());
        headers.put("User-Agent", buildUserAgent(context));
        headers.put("X-Country", DeviceInfo.getRegion(context));
        headers.put("X-Device-Model", VpnHelper.getDeviceModel());
        headers.put("X-Device-Name", VpnHelper.getDeviceName(context));
        headers.put("X-Accept-Encoding", "gzip");
        return headers;
    }

    public static Map buildBaseHeaders(Context context, String nonceStr) {
        // Same header set and values as buildApiHeadersWithNonce, without the X-Accept-Encoding
        // entry.
        Map headers = new HashMap(13);
        headers.put("X-Auth-Token", VpnHelper.computeApiSignature(context, nonceStr));
        headers.put("X-App-Type", String.valueOf(VpnHelper.getAppType(context)));
        headers.put("X-App-Package-Name", context.getPackageName());
        headers.put("X-App-Ver-Code", String.valueOf(DeviceInfo.getVersionCode(context)));
        headers.put("X-App-Ver-Name", DeviceInfo.getVersionName(context));
        headers.put("X-Nonce", nonceStr);
        headers.put("Accept-Language", Locale.getDefault().toString());
        headers.put("User-Agent", buildUserAgent(context));
        headers.put("X-Country", DeviceInfo.getRegion(context));
        headers.put("X-Device-Model", VpnHelper.getDeviceModel());
        headers.put("X-Device-Name", VpnHelper.getDeviceName(context));
        return headers;
    }

    public static List readServerCacheFile(Context context, String fileName) {
        String filePath = getFilePath(context, fileName);
        // This reader and the two below behave the same: a cache that is missing, unreadable or
        // empty yields a new empty list, and any file left on disk is deleted so later reads skip
        // it.
        List<VpnServer> list = EncryptedFileUtils.decryptFileToList(filePath, NativeUtils.getLocalCipherKey(context));
        if (list != null && !list.isEmpty()) {
            return list;
        }

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        return new ArrayList();
    }

    public static List readServerCache(Context context, String fileName) {
        String filePath = getFilePath(context, fileName);
        List<VpnServer> vpnServers = EncryptedFileUtils.decryptFileToList(filePath, NativeUtils.getLocalCipherKey(context));
        if (vpnServers != null && !vpnServers.isEmpty()) {
            return vpnServers;
        }

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        return new ArrayList();
    }

    public static List readServerCacheByName(Context context, String name) {
        String filePath = getFilePath(context, name);
        List<VpnServer> list = EncryptedFileUtils.decryptFileToList(filePath, NativeUtils.getLocalCipherKey(context));
        if (list != null && !list.isEmpty()) {
            return list;
        }

        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        return new ArrayList();
    }

    /**
     * Writes the live server lists to the caches the readers above take them from; an empty list
     * removes its cache.
     */
    public static void writeServerCache(Context context) {
        // The cipher key is fetched once and used for all five files, the same key the readers
        // pass when decrypting.
        String key = NativeUtils.getLocalCipherKey(context);
        writeCacheFile(context, "server_valid_cached.ser", VpnUserState.ovServers, key);
        writeCacheFile(context, "server_valid_cached_ipsec.ser", VpnUserState.ipsecServers, key);
        writeCacheFile(context, "server_valid_cached_ssr.ser", VpnUserState.ssrServers, key);
        writeCacheFile(context, "server_valid_cached_innossr.ser", VpnUserState.issrServers, key);
        writeCacheFile(context, "server_valid_cached_wg.ser", VpnUserState.wgServers, key);
    }

    private static void writeCacheFile(Context context, String name, List servers, String key) {
        String filePath = getFilePath(context, name);
        if (servers == null || servers.isEmpty()) {
            // An empty or null list removes the file instead of writing one, so readers find no
            // file and return an empty list; deleting a missing file just returns false.
            new File(filePath).delete();
        } else {
            // The list is copied into a new ArrayList, so the encrypted snapshot is an ArrayList
            // that later changes to the live list do not touch.
            EncryptedFileUtils.encryptListToFile(filePath, new ArrayList(servers), key);
        }
    }

    public static void saveBackupServers(Context context) {
        List<VpnServer> backupServers = new ArrayList<>();
        // Every list in UnsuitableServerManager.serverMap is flattened into one; an empty map ends
        // up deleting backup_servers.ser through writeCacheFile.
        for (List<VpnServer> servers : UnsuitableServerManager.serverMap.values()) {
            backupServers.addAll(servers);
        }

        writeCacheFile(context, "backup_servers.ser", backupServers, NativeUtils.getLocalCipherKey(context));
    }

    public static void clearServerCaches(Context context) {
        // Removes the offline list, the ov and ipsec valid caches, the backup list and both failed
        // lists; the ssr, innossr and wg caches are left in place.
        String filePath = VpnHelper.getFilePath(context, "server_offline.ser");
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        filePath = VpnHelper.getFilePath(context, "server_valid_cached.ser");
        file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }


        filePath = VpnHelper.getFilePath(context, "server_valid_cached_ipsec.ser");
        file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        filePath = VpnHelper.getFilePath(context, "backup_servers.ser");
        file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        filePath = VpnHelper.getFilePath(context, "server_failed.ser");
        file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }

        filePath = VpnHelper.getFilePath(context, "server_failed_ipsec.ser");
        file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    public static void initCountryNames() {
        countryNames = loadCountryNames();
    }

    public static void upgradeServerCiphers(Context context) {
        final String key = "cipher_upgraded2";
        // Runs once per install: the flag is set last, so an exception while clearing leaves it
        // unset and the cleanup runs again on the next call.
        if (VpnSettings.isFlagSet(context, key)) return;

        VpnHelper.clearServerCaches(context);
        VpnSettings.removeKey(context, "valid_server_encryption");
        VpnSettings.removeKey(context, "valid_ipsec_server_encryption");
        VpnSettings.removeKey(context, "backup_server_encryption");
        VpnSettings.removeKey(context, "cached_server_encryption");
        VpnSettings.setBooleanValue(context, key, true);
    }

    public static void reportNetworkFlow(Context context, long mobile) {
        Map<String, String> params = new HashMap<>();
        params.put("receive_byte", String.valueOf(mobile));
        // 524,288 bytes is 512 KiB, the 0.5 MiB line; above it the size is floored to whole MiB,
        // so 600,000 bytes gives 0 and "0.5M-1M", and 3,500,000 bytes gives 3 and "1M-5M".
        // Negative counts land in the first bucket.
        if (mobile < 524288L) {
            params.put("receive", "0-0.5M");
        } else {
            long mobileM = mobile / 1024L / 1024L;
            if (mobileM < 1L) {
                params.put("receive", "0.5M-1M");
            } else if (mobileM < 5L) {
                params.put("receive", "1M-5M");
            } else if (mobileM < 10L) {
                params.put("receive", "5M-10M");
            } else if (mobileM < 50L) {
                params.put("receive", "10M-50M");
            } else if (mobileM < 100L) {
                params.put("receive", "50M-100M");
            } else if (mobileM < 200L) {
                params.put("receive", "100M-200M");
            } else if (mobileM < 300L) {
                params.put("receive", "200M-300M");
            } else if (mobileM < 400L) {
                params.put("receive", "300M-400M");
            } else if (mobileM < 500L) {
                params.put("receive", "400M-500M");
            } else {
                params.put("receive", ">500M");
            }
        }
        // Host, flag and protocol are added only while a server is connected.
        VpnServer vpnServer = VpnAgent.getInstance(context).getConnectedServer();
        if (vpnServer != null) {
            params.put("host_ip", vpnServer.host);
            params.put("server", vpnServer.flag);
            params.put("protocol", vpnServer.protocol);
        }

        // The session id comes from the "mmkv_stat" store and is put in as read, even when absent.
        String session = SpKV.openWithId("mmkv_stat").decodeString("connect_session");
        params.put("conn_id", session);

        StatAgent.onEvent(context, "vpn_4_1_min_networkflow", params);
    }

    public static String resolveDomainToIp(String domain) {
        try {
            if (TextUtils.isEmpty(domain)) {
                return "";
            }
            // find() accepts an IP-shaped substring anywhere in the input, so any string
            // containing one is treated as not a domain and gives "".
            if (Patterns.IP_ADDRESS.matcher(domain).find()) {
                Logger.debug("TAG_domain2IP", "Not domain: " + domain);
                return "";
            }

            // getByName returns the first address found; when that is IPv6 the method falls
            // through and returns "", the same value used for empty input and failures.
            String ip = InetAddress.getByName(domain).getHostAddress();
            if (!isIpv6Address(ip)) {
                Logger.debug("TAG_domain2IP", "domain=" + domain + "::IP=" + ip);
                return ip;
            }
        } catch (Exception e) {
            Logger.error("TAG_domain2IP", domain + " exception: " + e.getMessage());
        }
        return "";
    }

    public static String getConnectDurationRange(long start) {
        // Elapsed time is floored to whole seconds: a start 45,500 ms ago gives 45 and "30s-60s",
        // while a start in the future gives a negative value and "1s-5s".
        long duration = (System.currentTimeMillis() - start) / 1000;
        if (duration < 5) {
            return "1s-5s";
        } else if (duration < 10) {
            return "5s-10s";
        } else if (duration < 30) {
            return "10s-30s";
        } else if (duration < 60) {
            return "30s-60s";
        } else if (duration < 60 * 3) {
            return "1m-3m";
        } else if (duration < 60 * 5) {
            return "3m-5m";
        } else if (duration < 60 * 10) {
            return "5m-10m";
        } else if (duration < 60 * 30) {
            return "10m-30m";
        } else if (duration < 60 * 60) {
            return "30m-60m";
        } else {
            return "1h+";
        }
    }

    public static int getMetaInt(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt returns 0 for a missing key, so a missing key, a stored 0 and a failed
            // lookup all give 0.
            int value = info.metaData.getInt(key);
            if (value != 0) {
                return value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return 0;
    }

    static String buildVpnSdkName(Context context, String clazzName) {
        // A null context gives ".vpnsdk.Name"; otherwise the result is "<package>.vpnsdk.Name".
        String packageName = context == null ? "" : context.getPackageName();
        return packageName + ".vpnsdk." + clazzName;
    }

    public static int getAppType(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing app_type key reads as 0, while a failed lookup returns -1; only Exception
            // is caught here, not Error.
            return info.metaData.getInt("app_type");
        } catch (Exception e) {
            return -1;
        }
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored and any Throwable from close is printed, not thrown, so readAssetText
        // can call this from its finally block.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
