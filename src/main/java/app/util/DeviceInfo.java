/*
 * Collects device, network, SIM, package and build facts as short strings or flags. Region,
 * channel, SIM country, SIM operator and the service-system value are read once from system
 * services, ConfigStore or manifest metadata and kept in static fields, so later calls return the
 * cached value. Network questions go through NetworkTypeMonitor, with TelephonyManager supplying
 * the cellular details. Channel lookup errors go to reportError, which needs getRegion to have
 * stored an application context first.
 */
package app.util;

import app.network.NetworkTypeMonitor;

import app.settings.ConfigStore;

import app.util2.AppTypeUtil;
import app.util2.TroyUtil;

import app.channel.ChannelReader;

import analytics.ErrorReporter;

import co.mellevel.lib.block_test.BlockTestManager;

import com.google.firebase.FirebaseApp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

public abstract class DeviceInfo {

    private static String simCountry;
    private static String channel;//渠道
    /**
     * Filled from ConfigStore or the network country; once it is non-empty it is never recomputed,
     * and that includes the "??" fallback.
     */
    private static volatile String regionCode;
    private static Context appContext;
    /**
     * Starts as a non-empty placeholder so that the first getProxyUrl call runs the lookup.
     */
    private static String proxyUrl = "null";
    /**
     * Writes two lowercase hex digits per byte, so a 20-byte digest gives 40 characters; for
     * example, byte 0xAB becomes "ab". Masking before the shift keeps negative bytes from
     * sign-extending.
     */
    private static String toHex(byte[] buf) {
        char[] DIGITS = "0123456789abcdef".toCharArray();
        char[] result = new char[2 * buf.length];
        int i = 0;
        for (byte b : buf) {
            result[i++] = DIGITS[(0xF0 & b) >>> 4];  //先打印高四位
            result[i++] = DIGITS[0x0F & b];  //再打印低四位
        }

        return new String(result);
    }

    public static String getRegion(Context context) {
        // The first caller's application context is kept for reportError, which has none.
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext();
        }
        // An empty cache consults ConfigStore first; the network country decides only when
        // ConfigStore has no country.
        if (TextUtils.isEmpty(regionCode)) {
            String country = ConfigStore.INSTANCE.getCountry(context);
            if (TextUtils.isEmpty(country)) {
                // detectRegionCode caches its own result, except with a null context, where it
                // returns "??" without caching it.
                return detectRegionCode(context);
            } else {
                regionCode = country;
            }
        }
        return regionCode;
    }

    public static String getChannel(Context context) {
        if (TextUtils.isEmpty(channel)) {
            // A null context gets the default without caching it, so a later call that has a
            // context still resolves the real channel.
            if (context == null) {
                return "google_play";
            }
            try {
                // The channel reader is tried first, then the manifest metadata key
                // "<package>_CHANNEL".
                channel = ChannelReader.readChannel(context.getApplicationContext());
                if (TextUtils.isEmpty(channel)) {
                    String key = context.getPackageName() + "_CHANNEL";
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    channel = appInfo.metaData.getString(key);
                }
            } catch (Exception e) {
                // Any failure, such as a missing package or null metadata, is reported and then
                // falls to the default in finally.
                reportError(e);
            } finally {
                if (TextUtils.isEmpty(channel)) {
                    channel = "google_play";
                }
            }
            // The suffix is added only once per process because the result is cached; for example,
            // "abc" becomes "abc_TROY".
            if (AppTypeUtil.isTurboLiteOrAbove(context) && TroyUtil.isTroy(context)){
                channel = channel + "_TROY";
            }
        }
        return channel;
    }

    /**
     * Returns "no_net", a Wi-Fi SSID, "wifi" when the SSID can't be read, or the cellular
     * generation followed by the SIM operator code; for example, "4G" and "12345" give "4G12345".
     */
    public static String getNetworkName(Context context) {
        NetworkTypeMonitor networkMonitor = NetworkTypeMonitor.getInstance(context);
        if (!networkMonitor.isConnected(context)){
            return "no_net";
        }
        if (networkMonitor.isWifiConnected(context)){
            try {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo(); // requires ACCESS_WIFI_STATE
                    // Up to API 26 the SSID comes straight from the connection info; newer
                    // releases match the connection's network id against the configured networks.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                        return wifiInfo.getSSID();
                    } else {
                        List<WifiConfiguration> networkList = wifiManager.getConfiguredNetworks();
                        if (networkList != null) {
                            for (WifiConfiguration config : networkList) {
                                if (config.networkId == wifiInfo.getNetworkId()) {
                                    return config.SSID;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                //ignore
            }
            // Reached when no configured network matches, when the manager is missing, or when any
            // call above throws.
            return "wifi";
        }

        StringBuilder name = new StringBuilder();
        name.append(getNetworkGeneration(context));
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String operator = telephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(operator)){
                name.append(operator);
            }
        }

        return name.toString();
    }

    private static String detectRegionCode(Context context) {
        if (context == null) return "??";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return "??";

        String country = tm.getNetworkCountryIso();
        // Only a two-letter ISO code is accepted, and it is uppercased; anything else, including
        // an empty string, becomes "??". Either result is cached in regionCode.
        if (country != null && country.length() == 2) {
            country = country.toUpperCase(Locale.US);
            regionCode = country;
        } else {
            country = "??";
            regionCode = country;
        }

        return regionCode;
    }

    /**
     * Returns null for null or empty input and on digest failure; otherwise returns 40 lowercase
     * hex characters of the SHA-1 of the string's bytes in the platform default charset.
     */
    public static String sha1(String origin) {
        if (TextUtils.isEmpty(origin)) {
            return null;
        }

        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(origin.getBytes());
            return toHex(sha1.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null means not yet read; an empty SIM operator is cached as "" so it is not queried again.
     */
    private static volatile String simOperator;
    public static String getSimOperator(Context context) {
        if (simOperator == null){
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a TelephonyManager the field stays null, so this call returns null and the
            // next call retries.
            if (telephonyManager != null) {
                String operator = telephonyManager.getSimOperator();
                if (!TextUtils.isEmpty(operator)){
                    simOperator = operator;
                }else {
                    simOperator = "";
                }
            }
        }
        return simOperator;
    }

    /**
     * Maps the radio type to a coarse label. Unlisted types, a missing manager or any thrown error
     * give "others".
     */
    public static String getNetworkGeneration(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return "others";
            }

            switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: // LTE carrier aggregation, hidden in the SDK
                    return "4G";
                default: {
                    return "others";
                }
            }
        } catch (Throwable e) {
            return "others";
        }
    }


    public static String getNetworkInfo(Context context) {
        return NetworkTypeMonitor.getInstance(context).resolveNetworkType(context);
    }

    /**
     * The first call always looks up the active network's HTTP proxy. A found proxy leaves the
     * field non-empty, so later calls look again. No proxy leaves "", which later calls return
     * without looking.
     */
    public static String getProxyUrl(Context context) {
        if (!TextUtils.isEmpty(proxyUrl)) {
            proxyUrl = "";
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties lp = manager.getLinkProperties(manager.getActiveNetwork());
            if (lp != null) {
                ProxyInfo pi = lp.getHttpProxy();
                if (pi != null) {
                    proxyUrl = "http://" + pi.getHost() + ":" + pi.getPort();
                }
            }
        }
        return proxyUrl;
    }

    /**
     * Follows the same rules as detectRegionCode but uses the SIM's country and its own cache; a
     * null context or manager returns "??" without caching it.
     */
    public static String getSimCountry(Context context) {
        if (TextUtils.isEmpty(simCountry)) {
            if (context == null) return "??";
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "??";

            String country = tm.getSimCountryIso();
            if (country != null && country.length() == 2) {
                country = country.toUpperCase(Locale.US);
                simCountry = country;
            } else {
                country = "??";
                simCountry = country;
            }
        }
        return simCountry;
    }

    /**
     * Falls back to 0 on any failure.
     */
    public static int getVersionCode(Context context) {
        int code = 0;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // ignore
        }
        return code;
    }

    /**
     * Only a missing package yields "invalid"; the versionName read from the package info may
     * itself be null.
     */
    public static String getVersionName(Context context) {
        String versionName = "invalid";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return versionName;
    }

    /**
     * True only when the package has a launch intent and at least one activity resolves it under
     * MATCH_DEFAULT_ONLY.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return false;
        }
        List<ResolveInfo> list = packageManager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return !list.isEmpty();
    }

    /**
     * Manifest value read by isHmsService; null until read.
     */
    private static String serviceSystem;

    public static boolean hasFirebase(Context context) {
        return FirebaseApp.getApps(context).size() > 0;
    }

    public static boolean isHmsService(Context context) {

        if (TextUtils.isEmpty(serviceSystem)){
            if (context != null){
                try {
                    // A thrown exception sets "gms", while a missing key leaves the field null, so
                    // the read repeats on the next call.
                    serviceSystem = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("AC_SDK_SERVICE_SYSTEM");
                }catch (Exception e){
                    if (TextUtils.isEmpty(serviceSystem)){
                        serviceSystem = "gms";
                    }

                }
            }
        }
        // The comparison is case-insensitive, so "hms" also counts.
        return "HMS".equalsIgnoreCase(serviceSystem);

    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkTypeMonitor.getInstance(context).isConnected(context);
    }

    public static boolean isWifi(Context context) {

        return NetworkTypeMonitor.getInstance(context).isWifiConnected(context);

    }

    public static void reportError(Throwable throwable) {
        // The block check runs before the null check, so when type 1 is blocked the method logs
        // and returns even for a null throwable.
        if (BlockTestManager.isTypeBlocked(1)) {
            Logger.error("TAG-BlockTestManager", "Firebase Remote Config function blocked! reFetchConfig() SKIP...");
            return;
        }

        if (throwable == null) return;
        // appContext is still null here unless getRegion has been called with a context.
        ErrorReporter.getInstance().recordException(appContext, throwable);
    }

}
