/*
 * Persists VPN client settings and user state in one key-value store opened under the id
 * "mmkv_vpn", with every accessor reaching it through openStore. Most accessors map one fixed key
 * to one value. Several keys take a "_vip" suffix: setters pick it from an explicit flag, while
 * some getters pick it from VpnUserState.isVipActive(), so a value is read back only under the
 * matching VIP state. The sync methods copy the current user's VipInfo into the store, report some
 * fields to UserPropertyUtil and refetch remote config; resetFreeUserProperties clears them again
 * on a background executor. The key strings are the storage format, so renaming one orphans its
 * saved value.
 */
package app.vpn;

import app.userprop.UserPropertyUtil;

import android.app.AlarmManager;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.net.ApiStatus;
import co.mellevel.lib.ssl.SslNativeUtil;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import com.mellevel.spkv.SpKV;

import app.util.Logger;
import app.util2.AppTypeUtil;
import account.AccountStore;
import app.config.RemoteConfigManager;
import account.VipInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Holds only static members and is declared abstract, so it works as a namespace and is never
 * instantiated.
 */
public abstract class VpnSettings {
    /**
     * Lazily opened, process-wide handle shared by every accessor; it stays null until the first
     * openStore call.
     */
    private static SpKV store;

    /**
     * Double-checked locking ensures concurrent first callers open the store only once; later
     * calls return the cached handle without locking.
     */
    public static SpKV openStore(Context context) {
        if (store == null) {
            synchronized (VpnSettings.class) {
                if (store == null) {
                    try {
                        // Opening throws IllegalStateException when the storage library has not
                        // been initialized, which the catch below handles.
                        store = SpKV.openWithId("mmkv_vpn");
                    } catch (IllegalStateException e) {
                        // The key-value storage was not initialized yet; do it now and retry.
                        SpKV.initialize(context);
                        // Retries once after initialization; a second failure propagates to the
                        // caller.
                        store = SpKV.openWithId("mmkv_vpn");
                    }
                }
            }
        }
        return store;
    }

    /**
     * Reads without an explicit default, so a missing key yields whatever SpKV returns for an
     * absent int.
     */
    public static int getBannedType(Context context) {
        return openStore(context).decodeInt("banned_type");
    }

    public static void setBannedType(Context context, int type) {
        openStore(context).encode("banned_type", type);
    }

    public static String getBannedMessage(Context context) {
        return openStore(context).decodeString("banned_message");
    }

    public static void setBannedMessage(Context context, String message) {
        openStore(context).encode("banned_message", message);
    }

    /**
     * Maps the stored code to a status: 1 gives BANNED, 2 gives WARNING, and anything else,
     * including a missing key read as 0, gives NORMAL.
     */
    public static ApiStatus getIapBannedStatus(Context context) {
        int iap_banned = openStore(context).decodeInt("iap_banned", 0);
        if (iap_banned == 1) {
            return ApiStatus.BANNED;
        } else if (iap_banned == 2) {
            return ApiStatus.WARNING;
        }
        return ApiStatus.NORMAL;
    }

    public static void setIapBanned(Context context, int iapBanned) {
        openStore(context).encode("iap_banned", iapBanned);
    }

    /**
     * Only the code 1 means BANNED here; unlike the IAP status, a stored 2 maps to NORMAL.
     */
    public static ApiStatus getVipBannedStatus(Context context) {
        int vip_banned = openStore(context).decodeInt("vip_banned", 0);
        if (vip_banned == 1) {
            return ApiStatus.BANNED;
        }
        return ApiStatus.NORMAL;
    }

    public static void setVipBanned(Context context, int vipBanned) {
        openStore(context).encode("vip_banned", vipBanned);
    }

    /**
     * Same mapping as the VIP status: 1 gives BANNED, every other value gives NORMAL.
     */
    public static ApiStatus getFreeBannedStatus(Context context) {
        int free_banned = openStore(context).decodeInt("free_banned", 0);
        if (free_banned == 1) {
            return ApiStatus.BANNED;
        }
        return ApiStatus.NORMAL;
    }

    public static void setFreeBanned(Context context, int freeBanned) {
        openStore(context).encode("free_banned", freeBanned);
    }

    /**
     * Protocol switches for OpenVPN, ISSR, SSR and WireGuard default to off when never written;
     * only IPsec below defaults to on.
     */
    public static boolean isOvEnabled(Context context) {
        return openStore(context).decodeBool("enable_ov", false);
    }

    public static void setOvEnabled(Context context, boolean enable) {
        openStore(context).encode("enable_ov", enable);
    }

    public static boolean isIssrEnabled(Context context) {
        return openStore(context).decodeBool("enable_issr", false);
    }

    public static void setIssrEnabled(Context context, boolean enable) {
        openStore(context).encode("enable_issr", enable);
    }

    public static boolean isSsrEnabled(Context context) {
        return openStore(context).decodeBool("enable_ssr", false);
    }

    public static void setSsrEnabled(Context context, boolean enable) {
        openStore(context).encode("enable_ssr", enable);
    }

    public static boolean isWgEnabled(Context context) {
        return openStore(context).decodeBool("enable_wg", false);
    }

    public static void setWgEnabled(Context context, boolean enable) {
        openStore(context).encode("enable_wg", enable);
    }

    /**
     * Defaults to true, so IPsec stays enabled until a setter explicitly turns it off.
     */
    public static boolean isIpsecEnabled(Context context) {
        return openStore(context).decodeBool("enable_ipsec", true);
    }

    public static void setIpsecEnabled(Context context, boolean enable) {
        openStore(context).encode("enable_ipsec", enable);
    }

    public static String getUserGroup(Context context) {
        return openStore(context).decodeString("user_group");
    }

    public static void setUserGroup(Context context, String group) {
        openStore(context).encode("user_group", group);
    }

    public static void setUserIp(Context context, String ip) {
        openStore(context).encode("user_ip", ip);
    }

    public static String getUserIp(Context context) {
        // Falls back to an empty string rather than null when no IP was saved.
        return openStore(context).decodeString("user_ip", "");
    }

    public static void setBestApiList(Context context, String apiList) {
        openStore(context).encode("best_api_list", apiList);
    }

    public static String getBestApiList(Context context) {
        return openStore(context).decodeString("best_api_list");
    }


    public static String getVpnAccount(Context context) {
        return openStore(context).decodeString("vpn_account");
    }

    public static void setVpnAccount(Context context, String vpnAccount) {
        openStore(context).encode("vpn_account", vpnAccount);
    }

    public static String getVpnPassword(Context context) {
        return openStore(context).decodeString("vpn_password");
    }

    public static void setVpnPassword(Context context, String password) {
        openStore(context).encode("vpn_password", password);
    }

    /**
     * Treats both a missing and an empty stored value as absent, so the first call creates and
     * persists an id and later calls return that same id.
     */
    public static String getOrCreateUuid(Context context) {
        String uuid = openStore(context).decodeString("uuid");
        if (TextUtils.isEmpty(uuid)) {
            return generateUuid(context);
        }
        return uuid;
    }

    private static String generateUuid(Context context) {
        // UUID.toString gives 36 characters with four dashes; removing the dashes leaves a
        // 32-character hex string.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // Persisting before returning means the value handed out is the one every later
        // getOrCreateUuid call sees.
        openStore(context).encode("uuid", uuid);
        return uuid;
    }

    public static long getUserId(Context context) {
        return openStore(context).decodeLong("user_id");
    }

    public static void setUserId(Context context, long userId) {
        openStore(context).encode("user_id", userId);
    }

    public static String getDeviceId(Context context) {
        return openStore(context).decodeString("key_device_id");
    }

    public static void setDeviceId(Context context, String deviceId) {
        openStore(context).encode("key_device_id", deviceId);
    }

    public static long getActivateTime(Context context) {
        return openStore(context).decodeLong("activate_ms", 0L);
    }

    /**
     * Null or empty input is ignored, leaving any earlier activation time in place.
     */
    public static void setActivateTime(Context context, String activatedAt) {
        if (!TextUtils.isEmpty(activatedAt)) {
            // SimpleDateFormat parses in the device's default time zone, so the stored epoch
            // milliseconds depend on that zone.
            DateFormat sf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss", Locale.US);
            try {
                Date date = sf.parse(activatedAt);
                if (date != null) {
                    // Stored before the native call, so the value survives even if the native step
                    // fails.
                    openStore(context).encode("activate_ms", date.getTime());

                    try {
                        // Failures in the native call are only logged, and the stored value is
                        // kept.
                        SslNativeUtil.n1005(date.getTime());
                    } catch (Exception e) {
                        Logger.error("TAG_sslNativeUtil", "setActivateMs: " + e.getMessage());
                    }
                }
            } catch (ParseException e) {
                // A string that does not match the pattern becomes an unchecked exception, so
                // callers crash unless they catch it.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Generic key accessors follow; getLongValue treats a missing key as 0 and getStringValue
     * below treats it as null.
     */
    public static long getLongValue(Context context, String key) {
        return getLongValueWithDefault(context, key, 0);
    }

    public static long getLongValueWithDefault(Context context, String key, long defValue) {
        return openStore(context).decodeLong(key, defValue);
    }

    public static void setLongValue(Context context, String key, long value) {
        openStore(context).encode(key, value);
    }

    public static void setIntValue(Context context, String key, int value) {
        openStore(context).encode(key, value);
    }

    public static int getIntValueWithDefault(Context context, String key, int defValue) {
        return openStore(context).decodeInt(key, defValue);
    }

    public static void setBooleanValue(Context context, String key, boolean value) {
        openStore(context).encode(key, value);
    }

    public static boolean getBooleanFlag(Context context, String key, boolean defValue) {
        return openStore(context).decodeBool(key, defValue);
    }

    public static boolean isFlagSet(Context context, String key) {
        return getBooleanFlag(context, key, false);
    }

    public static void setStringValue(Context context, String key, String value) {
        openStore(context).encode(key, value);
    }

    public static String getStringValue(Context context, String key) {
        return getStringValueWithDefault(context, key, null);
    }

    public static String getStringValueWithDefault(Context context, String key, String defValue) {
        return openStore(context).decodeString(key, defValue);
    }

    public static void removeKey(Context context, String key) {
        openStore(context).removeValueForKey(key);
    }

    /**
     * Two version codes are kept: one for the server list considered valid and one for the cached
     * list, letting callers compare them.
     */
    public static void setValidServersVersionCode(Context context, int versionCode) {
        openStore(context).encode("valid_servers_version_code", versionCode);
    }

    public static int getValidServersVersionCode(Context context) {
        return openStore(context).decodeInt("valid_servers_version_code");
    }

    public static void setCacheServerVersionCode(Context context, int versionCode) {
        openStore(context).encode("cache_server_version_code", versionCode);
    }

    public static int getCacheServerVersionCode(Context context) {
        return openStore(context).decodeInt("cache_server_version_code");
    }

    public static void setServerListSource(Context context, String source) {
        openStore(context).encode("server_list_source", source);
    }

    public static String getServerListSource(Context context) {
        return openStore(context).decodeString("server_list_source");
    }

    /**
     * Server-list and ping timestamps live under separate keys; clearServerListTimes removes the
     * ping and list times but leaves this one.
     */
    public static void setServerListAtMs(Context context, long valueMs) {
        openStore(context).encode("serverlist_at_ms", valueMs);
    }

    public static long getServerListAtMs(Context context) {
        return openStore(context).decodeLong("serverlist_at_ms");
    }

    public static void setServerListTime(Context context, long time) {
        openStore(context).encode("server_list_time", time);
    }

    public static long getServerListTime(Context context) {
        return openStore(context).decodeLong("server_list_time");
    }

    public static void setKeyPingServerTime(Context context, long time) {
        openStore(context).encode("key_ping_server_time", time);
    }

    public static long getKeyPingServerTime(Context context) {
        return openStore(context).decodeLong("key_ping_server_time");
    }

    /**
     * Removing both keys makes their getters return the store's absent value, which callers can
     * take as "never fetched".
     */
    public static void clearServerListTimes(Context context) {
        SpKV store = openStore(context);
        store.removeValueForKey("key_ping_server_time");
        store.removeValueForKey("server_list_time");
    }

    public static void setApplyDefaultProtocol(Context context, boolean enable) {
        openStore(context).encode("apply_default_protocol", enable);
    }

    public static boolean isApplyDefaultProtocol(Context context) {
        // Defaults to true, so the default protocol applies until it is explicitly turned off.
        return openStore(context).decodeBool("apply_default_protocol", true);
    }

    /**
     * VIP users get their VIP choice only when it is non-empty; otherwise they fall through to the
     * shared key. With nothing saved at all the result is "ov".
     */
    public static String getPreferredProtocol(Context context, boolean isVipUser) {
        SpKV store = openStore(context);
        if (isVipUser) {
            String vipProtocol = store.decodeString("preferred_protocol_vip", "");
            if (!TextUtils.isEmpty(vipProtocol)) {
                return vipProtocol;
            }
        }
        return store.decodeString("preferred_protocol", "ov");
    }

    public static void setPreferredProtocol(Context context, String protocol, boolean isVipUser) {
        // Writes exactly one of the two keys, so saving a VIP choice leaves the non-VIP preference
        // untouched.
        openStore(context).encode(isVipUser ? "preferred_protocol_vip" : "preferred_protocol", protocol);
    }

    /**
     * Returns the stored set as is, which may be null when it was never written.
     */
    public static Set getProtocolPrioritySet(Context context) {
        return openStore(context).decodeStringSet("protocol_priority_set");
    }

    public static void setProtocolPrioritySet(Context context, Set prioritySet) {
        openStore(context).encode("protocol_priority_set", prioritySet);
    }

    /**
     * The getter picks the key from the current VIP state while the setter takes an explicit flag,
     * so a value saved with isVipUser=true is visible only while VIP is active.
     */
    public static String getEapUser(Context context) {
        return openStore(context).decodeString(VpnUserState.isVipActive() ? "eap_user_vip" : "eap_user");
    }

    public static void setEapUser(Context context, String user, boolean isVipUser) {
        openStore(context).encode(isVipUser ? "eap_user_vip" : "eap_user", user);
    }

    public static String getEapPassword(Context context) {
        return openStore(context).decodeString(VpnUserState.isVipActive() ? "eap_passwd_vip" : "eap_passwd");
    }

    public static void setEapPassword(Context context, String password, boolean isVipUser) {
        openStore(context).encode(isVipUser ? "eap_passwd_vip" : "eap_passwd", password);
    }

    /**
     * IKE and ESP values below follow the same VIP key pairing as the EAP credentials.
     */
    public static String getIke(Context context) {
        return openStore(context).decodeString(VpnUserState.isVipActive() ? "ike_vip" : "ike");
    }

    public static void setIke(Context context, String ike, boolean isVipUser) {
        openStore(context).encode(isVipUser ? "ike_vip" : "ike", ike);
    }

    public static String getEsp(Context context) {
        return openStore(context).decodeString(VpnUserState.isVipActive() ? "esp_vip" : "esp");
    }

    public static void setEsp(Context context, String esp, boolean isVipUser) {
        openStore(context).encode(isVipUser ? "esp_vip" : "esp", esp);
    }

    public static void setFbsToken(Context context, String fbsToken) {
        openStore(context).encode("fbs_token", fbsToken);
    }

    public static String getFbsToken(Context context) {
        return openStore(context).decodeString("fbs_token");
    }

    /**
     * Records the current time rather than a caller-supplied one, so call it right after storing a
     * new token.
     */
    public static void setFbsTokenStoredTime(Context context) {
        openStore(context).encode("fbs_token_stored_time", System.currentTimeMillis());
    }

    public static long getFbsTokenStoredTime(Context context) {
        return openStore(context).decodeLong("fbs_token_stored_time");
    }

    /**
     * All five flags are overwritten on every call, so callers must pass the full current picture,
     * not only the flags that changed.
     */
    public static void setHasSpecialServers(Context context, boolean openVpn, boolean ipSec, boolean ssr, boolean issr, boolean wg) {
        SpKV store = openStore(context);
        store.encode("has_special_ov_servers", openVpn);
        store.encode("has_special_ipsec_servers", ipSec);
        store.encode("has_special_ssr_servers", ssr);
        store.encode("has_special_issr_servers", issr);
        store.encode("has_special_wg_servers", wg);
    }

    /**
     * Delegates with vipDefaultEnable=true; a stored user choice always wins over the default.
     */
    public static boolean isKillSwitch(Context context) {
        return isKillSwitchWithDefault(context, true);
    }

    /**
     * With no stored value the result is true for an active VIP user and false otherwise. In the
     * else branch the default is isVipActive() itself, so a VIP user also gets true there.
     */
    public static boolean isKillSwitchWithDefault(Context context, boolean vipDefaultEnable) {
        SpKV store = openStore(context);
        if (vipDefaultEnable && VpnUserState.isVipActive()) {
            return store.decodeBool("kill_switch", true);
        } else {
            return store.decodeBool("kill_switch", VpnUserState.isVipActive());
        }
    }

    public static void setKillSwitch(Context context, boolean enable) {
        openStore(context).encode("kill_switch", enable);
    }

    public static boolean isVpnWhiteListEnabled(Context context) {
        // Defaults to true, so the per-app whitelist applies until explicitly disabled.
        return openStore(context).decodeBool("enable_vpn_white_list", true);
    }

    public static Set getBypassVpnPackages(Context context) {
        SpKV store = openStore(context);
        Set packages;
        // Some app types keep a separate bypass list per account.
        if (AppTypeUtil.isTurboOrPro(context)) {
            // The account id is appended directly to the key, so each account gets its own set and
            // switching accounts switches lists.
            packages = store.decodeStringSet("bypass_vpn_pkgs" + AccountStore.getInstance(context).getAccountId());
        } else {
            packages = store.decodeStringSet("bypass_vpn_pkgs");
        }
        if (packages == null) {
            // A missing set becomes an empty set, so callers never receive null.
            return new HashSet();
        }
        // Returns a new copy, so callers can modify it without touching the stored set; changes
        // persist only through an explicit encode.
        return new HashSet(packages);
    }

    public static Set getBypassCustomPackages(Context context) {
        // Same null-to-empty and copy handling as the VPN bypass list, but with a single list
        // shared by all accounts.
        Set packages = openStore(context).decodeStringSet("bypass_custom_pkgs");
        if (packages == null) {
            return new HashSet();
        }
        return new HashSet(packages);
    }

    public static int getVisibleConnectCount(Context context) {
        return openStore(context).decodeInt("visible_connect_count");
    }

    public static void setVisibleConnectCount(Context context, int count) {
        openStore(context).encode("visible_connect_count", count);
    }

    public static long getCurrentConnectTime(Context context) {
        return openStore(context).decodeLong("current_connect_time", 0);
    }

    public static void setCurrentConnectTime(Context context, long currentTime) {
        openStore(context).encode("current_connect_time", currentTime);
    }

    public static int getDailyConnectCount(Context context) {
        return openStore(context).decodeInt("daily_connect_count");
    }

    public static void setDailyConnectCount(Context context, int count) {
        openStore(context).encode("daily_connect_count", count);
    }

    /**
     * Call before reading or incrementing the daily count. DateUtils.isToday checks the stored
     * stamp against today's local date; a never-set stamp read as 0 is not today, so the first
     * call also starts a new day.
     */
    public static void resetDailyConnectCountIfNeeded(Context context) {
        SpKV store = openStore(context);
        long todayStamp = store.decodeLong("daily_connect_timestamp");
        if (!DateUtils.isToday(todayStamp)) {
            // Moving the stamp to now means later calls on the same day leave the count alone.
            store.encode("daily_connect_timestamp", System.currentTimeMillis());
            store.removeValueForKey("daily_connect_count");
        }
    }

    public static long getConnectTimeStamp(Context context) {
        return openStore(context).decodeLong("connect_time_stamp");
    }

    public static void setConnectTimeStamp(Context context, long duration) {
        openStore(context).encode("connect_time_stamp", duration);
    }

    /**
     * Clears all three connection-time keys; clearDurationTimes below keeps connect_time_stamp.
     */
    public static void clearConnectionTimes(Context context) {
        SpKV store = openStore(context);
        store.removeValueForKey("duration_time");
        store.removeValueForKey("connected_timestamp");
        store.removeValueForKey("connect_time_stamp");
    }

    public static void clearDurationTimes(Context context) {
        SpKV store = openStore(context);
        store.removeValueForKey("duration_time");
        store.removeValueForKey("connected_timestamp");
    }

    public static String getDurationTime(Context context) {
        return openStore(context).decodeString("duration_time");
    }

    public static void setDurationTime(Context context, String time) {
        openStore(context).encode("duration_time", time);
    }

    public static String getDurationRemainTime(Context context) {
        return openStore(context).decodeString("duration_remain_time");
    }

    public static long getRewardedTimeMillis(Context context) {
        return openStore(context).decodeLong("rewarded_time_millis");
    }

    public static void setRewardedTimeMillis(Context context, long rewardedTime) {
        openStore(context).encode("rewarded_time_millis", rewardedTime);
    }

    /**
     * Formats remaining reward time as hours with one decimal and writes it to remain_hours, the
     * same key syncRemainHours writes, so whichever runs last wins.
     */
    public static void syncRewardedRemainHours(Context context, long remainMillis) {
        Logger.verbose("TAG-VPNMMKV", "Leave out <> Rewarded Remain Hours Millis=" + remainMillis);
        String remainHours = "";
        // Zero or negative time gives an empty string, which reads as "no time left".
        if (remainMillis <= 0) {
            remainHours = "";
        } else if (remainMillis < 360_000) {
            remainHours = "0.1";
        } else {
            // INTERVAL_HOUR is 3,600,000 ms, so 9,000,000 ms gives 2.5 and the string "2.5";
            // Locale.US keeps the decimal point a dot.
            remainHours = String.format(Locale.US, "%.1f", ((float) remainMillis) / AlarmManager.INTERVAL_HOUR);
        }
        setRemainHours(context, remainHours);
    }

    public static long getVerifyRewardTimestamp(Context context) {
        return openStore(context).decodeLong("verify_reward_timestamp");
    }

    public static int getPlatformRewardedMinutes(Context context) {
        // Falls back to 60 minutes when the platform never supplied a value.
        return openStore(context).decodeInt("platform_rewarded_minutes", 60);
    }

    /**
     * Stamps the verification time alongside the minutes, so getVerifyRewardTimestamp reports when
     * this value was last confirmed.
     */
    public static void setPlatformRewardedMinutes(Context context, int rewardedMinutes) {
        SpKV store = openStore(context);
        store.encode("platform_rewarded_minutes", rewardedMinutes);
        store.encode("verify_reward_timestamp", System.currentTimeMillis());
    }

    public static long getRewardedTimestamp(Context context) {
        return openStore(context).decodeLong("rewarded_timestamp");
    }

    public static void setRewardedTimestamp(Context context, long rewardedTimestamp) {
        openStore(context).encode("rewarded_timestamp", rewardedTimestamp);
    }

    public static long getRewardedPingTime(Context context) {
        return openStore(context).decodeLong("rewarded_ping_time");
    }

    public static void setRewardedPingTime(Context context, long pingTime) {
        openStore(context).encode("rewarded_ping_time", pingTime);
    }

    public static void setShowRewardExpired(Context context, boolean show) {
        openStore(context).encode("show_reward_expired", show);
    }

    public static boolean hasPendingReward(Context context) {
        return openStore(context).decodeBool("pending_reward");
    }

    public static void setPendingReward(Context context, boolean pending) {
        openStore(context).encode("pending_reward", pending);
    }

    /**
     * Resets the reward lifecycle keys, but keeps rewarded_ping_time and
     * platform_rewarded_minutes.
     */
    public static void clearRewardState(Context context) {
        SpKV store = openStore(context);
        store.removeValueForKey("rewarded_time_millis");
        store.removeValueForKey("rewarded_timestamp");
        store.removeValueForKey("pending_reward");
        store.removeValueForKey("verify_reward_timestamp");
    }

    public static void setRecordConnectedTimestamp(Context context, boolean recordTimestamp) {
        // Writes the current time when recording is on and 0 when it is off, under a key separate
        // from connected_timestamp.
        openStore(context).encode("record_connected_timestamp", recordTimestamp ? System.currentTimeMillis() : 0L);
    }

    public static long getConnectedTimestamp(Context context) {
        return openStore(context).decodeLong("connected_timestamp");
    }

    public static void setConnectedTimestamp(Context context, long timestamp) {
        openStore(context).encode("connected_timestamp", timestamp);
    }

    public static String getHistoryProxyList(Context context) {
        // The key uses a capital L; it must stay exactly so, or saved history becomes unreachable.
        return openStore(context).decodeString("history_proxy_List");
    }

    public static void setHistoryProxyList(Context context, String proxyList) {
        openStore(context).encode("history_proxy_List", proxyList);
    }

    public static void setUpdateUserInfoTime(Context context, long time) {
        openStore(context).encode("update_user_info_time", time);
    }

    public static long getUpdateUserInfoTime(Context context) {
        return openStore(context).decodeLong("update_user_info_time");
    }

    public static void clearUpdateUserInfoTime(Context context) {
        openStore(context).removeValueForKey("update_user_info_time");
    }

    /**
     * The three trace-date getters default to 0, so a caller comparing against today sees "never
     * reported".
     */
    public static void setReportBeforeConnectTraceDate(Context context, long time) {
        openStore(context).encode("report_before_connect_trace_date", time);
    }

    public static long getReportBeforeConnectTraceDate(Context context) {
        return openStore(context).decodeLong("report_before_connect_trace_date", 0L);
    }

    public static void setReportConnectTraceDate(Context context, long time) {
        openStore(context).encode("report_connect_trace_date", time);
    }

    public static long getReportConnectTraceDate(Context context) {
        return openStore(context).decodeLong("report_connect_trace_date", 0L);
    }

    public static void setReportDisconnectTraceDate(Context context, long time) {
        openStore(context).encode("report_disconnect_trace_date", time);
    }

    public static long getReportDisconnectTraceDate(Context context) {
        return openStore(context).decodeLong("report_disconnect_trace_date", 0L);
    }

    public static int getHasAclFile(Context context) {
        return openStore(context).decodeInt("has_acl_file", 0);
    }

    public static void setHasAclFile(Context context, int hasAclFile) {
        openStore(context).encode("has_acl_file", hasAclFile);
    }

    public static int getSsrAclEnable(Context context) {
        // Defaults to 1, so the SSR ACL counts as enabled when never set.
        return openStore(context).decodeInt("ssr_acl_enable", 1);
    }

    public static String getAclContentMd5(Context context) {
        return openStore(context).decodeString("acl_content_md5");
    }

    public static void setAclContentMd5(Context context, String contentMd5) {
        openStore(context).encode("acl_content_md5", contentMd5);
    }

    public static String getTestServerNetwork(Context context) {
        return openStore(context).decodeString("test_server_network");
    }

    public static void setTestServerNetwork(Context context, String network) {
        openStore(context).encode("test_server_network", network);
    }

    public static void setAliveConfigUpdatedTimestamp(Context context, long timeInMillis) {
        openStore(context).encode("alive_config_updated_timestamp", timeInMillis);
    }

    public static long getAliveConfigUpdatedTimestamp(Context context) {
        return openStore(context).decodeLong("alive_config_updated_timestamp");
    }

    public static int getOrderSource(Context context) {
        return openStore(context).decodeInt("order_source");
    }

    /**
     * The order and product setters are private, so these keys change only through the sync and
     * reset methods below.
     */
    private static void setOrderSource(Context context, int orderSource) {
        openStore(context).encode("order_source", orderSource);
    }

    public static String getOrderStatus(Context context) {
        return openStore(context).decodeString("order_status");
    }

    private static void setOrderStatus(Context context, String orderStatus) {
        openStore(context).encode("order_status", orderStatus);
    }

    public static String getProductCategory(Context context) {
        return openStore(context).decodeString("product_category");
    }

    private static void setProductCategory(Context context, String productCategory) {
        openStore(context).encode("product_category", productCategory);
    }

    public static String getProductId(Context context) {
        return openStore(context).decodeString("product_id");
    }

    private static void setProductId(Context context, String productId) {
        openStore(context).encode("product_id", productId);
    }

    public static String getVipCategory(Context context) {
        return openStore(context).decodeString("vip_category");
    }

    private static void setVipCategory(Context context, String vipCategory) {
        openStore(context).encode("vip_category", vipCategory);
    }

    public static String getRemainHours(Context context) {
        return openStore(context).decodeString("remain_hours");
    }

    private static void setRemainHours(Context context, String remainHours) {
        openStore(context).encode("remain_hours", remainHours);
    }

    /**
     * Requires VpnUserState.userInfo and its VipInfo to be set, since each step dereferences them.
     * Vip category runs first and is the step that triggers a remote-config refetch.
     */
    public static void syncAllProperties(Context context) {
        syncVipCategory(context);
        syncRemainHours(context);
        syncProductCategory(context);
        syncProductId(context);
        syncOrderSource(context);
        syncOrderStatus(context);
    }

    private static void syncVipCategory(Context context) {
        String vipCategory = VpnUserState.userInfo.getVipInfo().vipCategory;
        Logger.info("TAG-VPNMMKV", ">>>setVipCategory=" + vipCategory);
        setVipCategory(context, vipCategory);
        // Only vip_category and product_id are reported as user properties; the other synced
        // values stay local.
        UserPropertyUtil.reportProperty(context, "vip_category", vipCategory);

        // Refetched after the category is stored, so the new fetch runs with the updated category.
        RemoteConfigManager.getInstance().reFetchConfig(context);
    }

    private static void syncRemainHours(Context context) {
        // Remaining VIP time is expiry minus now, converted with the same thresholds as
        // syncRewardedRemainHours.
        long remainMills = VpnUserState.userInfo.getVipInfo().getExpireTime() - System.currentTimeMillis();
        Logger.verbose("TAG-VPNMMKV", "Leave out <> Remain Hours Millis=" + remainMills);
        String remainHours = "";
        if (remainMills <= 0) {
            remainHours = "";
        } else if (remainMills < 360_000) {
            remainHours = "0.1";
        } else {
            remainHours = String.format(Locale.US, "%.1f", ((float) remainMills) / AlarmManager.INTERVAL_HOUR);
        }
        Logger.info("TAG-VPNMMKV", ">>>setRemainHours=" + remainHours);
        setRemainHours(context, remainHours);
    }

    private static void syncProductCategory(Context context) {
        VipInfo info = VpnUserState.userInfo.getVipInfo();
        // Measures the whole purchased period from effective to expiry time, not the time left.
        // For example, a 30-day period of 2,592,000,000 ms becomes "720.0".
        long totalMill = info.getExpireTime() - info.getEffectiveTime();
        Logger.verbose("TAG-VPNMMKV", "Leave out <> ProductCategory getExpireTime=" + info.getExpireTime() + ", vipInfo.getEffectiveTime() =" + info.getEffectiveTime());
        Logger.verbose("TAG-VPNMMKV", "Leave out <> ProductCategory Millis=" + totalMill);
        String productCategory = "";
        // Same thresholds as the remaining-hours formatting: non-positive gives empty, under
        // 360,000 ms gives "0.1".
        if (totalMill <= 0) {
            productCategory = "";
        } else if (totalMill < 360_000) {
            productCategory = "0.1";
        } else {
            productCategory = String.format(Locale.US, "%.1f", ((float) totalMill) / AlarmManager.INTERVAL_HOUR);
        }
        Logger.info("TAG-VPNMMKV", ">>>setProductCategory=" + productCategory);
        setProductCategory(context, productCategory);
    }

    private static void syncProductId(Context context) {
        String productId = VpnUserState.userInfo.getVipInfo().getProductId();
        Logger.info("TAG-VPNMMKV", ">>>Report User Property:USER_PROPERTY_PRODUCT_ID=" + productId);
        setProductId(context, productId);
        UserPropertyUtil.reportProperty(context, "product_id", productId);
    }

    private static void syncOrderSource(Context context) {
        int orderSource = VpnUserState.userInfo.getVipInfo().getOrderSource();
        // A source of 0 is logged as empty but still stored as 0, which resetFreeUserProperties
        // also uses for "none".
        Logger.info("TAG-VPNMMKV", ">>>setOrderSource=" + (orderSource == 0 ? "" : String.valueOf(orderSource)));
        setOrderSource(context, orderSource);
    }

    private static void syncOrderStatus(Context context) {
        String orderStatus = VpnUserState.userInfo.getVipInfo().getOrderStatus();
        Logger.info("TAG-VPNMMKV", ">>>setOrderStatus=" + orderStatus);
        setOrderStatus(context, orderStatus);
    }

    /**
     * Runs on PriorityExecutor, so the values may still be set right after this returns. Callers
     * needing them cleared must not read immediately.
     */
    public static void resetFreeUserProperties(Context context) {
        Logger.info("TAG-VPNMMKV", ">>>Report Free User NULL Properties");
        PriorityExecutor.getInstance().submit(() -> {
            setVipCategory(context, "");
            setRemainHours(context, "");
            setProductCategory(context, "");
            setProductId(context, "");
            setOrderSource(context, 0);
            setOrderStatus(context, "");
            // Removes the two reported properties, matching the two that the sync methods report.
            UserPropertyUtil.removeProperties(context, "vip_category");
            UserPropertyUtil.removeProperties(context, "product_id");
        }, false);
    }

    public static void setWgConfTimestamp(Context context, String vpnName) {
        // One timestamp per VPN name, keyed as the name plus "_wg_conf"; it always records the
        // current time.
        openStore(context).encode(vpnName + "_wg_conf", System.currentTimeMillis());
    }

    public static long getWgConfTimestamp(Context context, String vpnName) {
        return openStore(context).decodeLong(vpnName + "_wg_conf");
    }

    public static String getWgCurHost(Context context) {
        return openStore(context).decodeString("wg_cur_host");
    }

    public static void setWgCurHost(Context context, String wgCurHost) {
        openStore(context).encode("wg_cur_host", wgCurHost);
    }

    /**
     * Has no matching getter here; callers that need the set read the "wg_del_host" key through
     * another path.
     */
    public static void setWgDelHosts(Context context, Set<String> wgDeleteHost) {
        openStore(context).encode("wg_del_host", wgDeleteHost);
    }

    public static void setTotalDurationDuration(Context context, long duration) {
        openStore(context).encode("total_duration_duration", duration);
    }

    public static void setDurationCountPerHour(Context context, long duration) {
        openStore(context).encode("duration_count_per_hour", duration);
    }

    public static long getDurationCountPerHour(Context context) {
        return openStore(context).decodeLong("duration_count_per_hour");
    }

    /**
     * The suffix comes from the current VIP state: key "foo" reads "foo_vip" while VIP is active
     * and "foo" otherwise.
     */
    public static String getStringWithVip(Context context, String key) {
        return openStore(context).decodeString(key + (VpnUserState.isVipActive() ? "_vip" : ""));
    }

    /**
     * The suffix comes from the explicit flag, so it pairs with getStringWithVip only when the
     * flag matches the VIP state at read time.
     */
    public static void setVipAwareValue(Context context, String key, boolean vipConfig, String value) {
        openStore(context).encode(key + (vipConfig ? "_vip" : ""), value);
    }

    /**
     * Unlike getStringWithVip, both the template getter and setter take the flag explicitly, so
     * callers can read either variant regardless of the current VIP state.
     */
    public static String getTemplateId(Context context, boolean vip) {
        return openStore(context).decodeString("template_id" + (vip ? "_vip" : ""));
    }

    public static void setTemplateId(Context context, String value, boolean vip) {
        openStore(context).encode("template_id" + (vip ? "_vip" : ""), value);
    }
}
