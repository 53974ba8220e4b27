/*
 * Keeps ad and launch bookkeeping in one lazily opened SpKV store: per-placement show times and
 * daily counts, connection and launch counters, first-launch and VPN-connect timestamps, and a
 * clear-tag version marker. Each stored value is reached through getPrefs, which opens the store
 * on first use and then runs a one-time import of two legacy SharedPreferences files. Daily show
 * counts are keyed by placement id and are reset lazily when read on a day other than that of the
 * last recorded show.
 */
package app.common;

import app.util.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.format.DateUtils;

import com.mellevel.spkv.SpKV;

/**
 * 广告显示记录等本地存储
 */
public abstract class AdShowPrefs {

    // SpKV 实例，延迟初始化
    private static SpKV prefs;

    public static void setDayShowCount(Context context, String id, int count) {
        Logger.info("ad-AdShowHelper", "\t>>set %s show count %d", id, count);
        getPrefs(context).encode("day_show_count_" + id, count);
    }

    public static void incrementConnectedCount(Context context) {
        // This is a read-then-write: the stored count goes up by one from its current value,
        // starting from 0 when none was saved.
        int connectedCount = getConnectedCount(context) + 1;
        getPrefs(context).encode("connected_count", connectedCount);
    }

    public static void incrementLaunchTimes(Context context) {
        int launchTimes = getLaunchTimes(context) + 1;
        getPrefs(context).encode("launch_times", launchTimes);
    }

    public static boolean getBoolean(Context context, String key) {
        return getPrefs(context).decodeBool(key);
    }

    public static int getInt(Context context, String key) {
        return getPrefs(context).decodeInt(key);
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).decodeLong(key);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).encode(key, value);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).encode(key, value);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).encode(key, value);
    }

    public static int getConnectedCount(Context context) {
        return getPrefs(context).decodeInt("connected_count", 0);
    }

    public static int getDayShowCount(Context context, String id) {
        // isToday uses the device's time zone, so the count restarts at local midnight; a stale
        // count is overwritten with 0 as well as returned as 0.
        if (!DateUtils.isToday(getShowMillis(context, id))) {
            getPrefs(context).encode("day_show_count_" + id, 0);
            return 0;
        }
        return getPrefs(context).decodeInt("day_show_count_" + id);
    }

    public static long getFirstLaunchTime(Context context) {
        return getPrefs(context).decodeLong("first_launch_timestamp");
    }

    public static int getLaunchTimes(Context context) {
        return getPrefs(context).decodeInt("launch_times", 0);
    }

    /**
     * Get SpKV instance (thread-safe, init on first call)
     */
    public static synchronized SpKV getPrefs(Context context) {
        if (prefs == null) {
            try {
                prefs = SpKV.openWithId("mmkv_app");
            } catch (IllegalStateException e) {
                // Not initialized yet: initialize, then retry
                SpKV.initialize(context);
                prefs = SpKV.openWithId("mmkv_app");
            }
            // One-time migration of legacy SharedPreferences data
            migrateLegacyPrefs(context);
        }
        return prefs;
    }

    /**
     * Get ad last displayed time
     */
    public static long getShowMillis(Context context, String id) {
        return getPrefs(context).decodeLong("millis_show_" + id);
    }

    public static long getVpnConnectedStamp(Context context) {
        return getPrefs(context).decodeLong("vpn_connected_stamp");
    }

    /**
     * 判断是否为首次安装（非升级覆盖安装）
     */
    public static boolean isFreshInstall(Context context) {
        String pkgName = context.getPackageName();
        try {
            android.content.pm.PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(pkgName, 0);
            // Equal install and update times mean the package has never been updated in place; on
            // any failure this reports false, so migration goes ahead.
            return info.firstInstallTime == info.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 一次性迁移旧 SharedPreferences 数据。
     * 全新安装时跳过；否则迁移后清空旧数据并标记已迁移。
     */
    public static void migrateLegacyPrefs(Context context) {
        // The flag is checked first so that a finished migration is never repeated; a fresh
        // install returns without setting it, so the check runs again each time the store is first
        // opened in a process.
        if (getPrefs(context).decodeBool("legacy_migrated")) return;

        // 全新安装：跳过迁移
        if (isFreshInstall(context)) return;

        // 旧 SP 文件名
        String[] legacyNames = {"app.prefs", "master_sharepreference"};
        for (String name : legacyNames) {
            SharedPreferences oldSp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            getPrefs(context).importFrom(oldSp);
            // Clearing each legacy file right after importing it leaves nothing to copy should the
            // loop run again.
            oldSp.edit().clear().apply();
        }
        // The flag is set only after both files are handled, so a throw midway leaves the
        // migration to run again.
        getPrefs(context).encode("legacy_migrated", true);
    }

    public static boolean needsClearTagUpgrade(Context context) {
        // Returns true until markClearTagVersion has stored "v1".
        return !"v1".equals(getPrefs(context).decodeString("key_clear_tag_version"));
    }

    public static void setFirstLaunchTime(Context context, long timestamp) {
        getPrefs(context).encode("first_launch_timestamp", timestamp);
    }

    /**
     * Record ad displayed time
     */
    public static void recordShowMillis(Context context, String id) {
        // Stores the wall-clock time of the show; getDayShowCount compares it with today to decide
        // whether the daily count is stale.
        getPrefs(context).encode("millis_show_" + id, System.currentTimeMillis());
    }

    public static void setStartConnectCount(Context context, long count) {
        getPrefs(context).encode("start_connect_count", count);
    }

    public static void markClearTagVersion(Context context) {
        getPrefs(context).encode("key_clear_tag_version", "v1");
    }

    public static void setVpnConnectedStamp(Context context, long timestamp) {
        getPrefs(context).encode("vpn_connected_stamp", timestamp);
    }

}
