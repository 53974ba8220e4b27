/*
 * Static accessors that read server-list, ping, retry, reconnect and logging settings from
 * RemoteConfigManager JSON. Each returns a built-in default when the config or key is absent. The
 * sync-timeout methods also decide whether the stored server list (timed by
 * VpnSettings.getServerListTime) is stale. If it is, they queue a ServerListLoader at
 * Priority.HIGH on PriorityExecutor and return a timeout from config; when nothing is queued the
 * result is -1. Ping-list freshness is kept in the static lastPinglistTime: recordPinglistTime
 * sets it, resetPinglistTime clears it and isPinglistCacheExpired compares against it.
 */
package app.vpn;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.stat.executor.Priority;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.RemoteConfigManager;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn2.BypassManager;
import app.vpn2.ServerListLoader;

public abstract class ServerConfig {

    /**
     * Clearing to 0 makes the next isPinglistCacheExpired call return true, because the elapsed
     * time then equals the whole current epoch time.
     */
    public static void resetPinglistTime() {
        lastPinglistTime = 0L;
    }

    /**
     * Returns "" both when the config is absent and when it lacks "segment".
     */
    public static String getSegment() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("serverlist_new_config");
        Logger.info("getSegment", "getSegment=" + config);
        if (config != null) {
            return config.optString("segment", "");
        }
        return "";
    }

    /**
     * This method and the two below return their defaults (3, 3 and 500) when the online config is
     * absent, the same as when the key is missing.
     */
    public static int getServerMaxCountInArea() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("serverlist_new_config");
        if (config != null) {
            return config.optInt("server_max_count_in_area", 3);
        }
        return 3;
    }

    public static int getUpdPingTimes() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("serverlist_new_config");
        if (config != null) {
            return config.optInt("upd_ping_times", 3);
        }
        return 3;
    }

    public static int getUpdPingUnitDuration() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("serverlist_new_config");
        if (config != null) {
            return config.optInt("upd_ping_unit_duration", 500);
        }
        return 500;
    }

    /**
     * Expired in three cases: nothing was stored (time 0), the age exceeds serverlist_cache_time
     * seconds (600 by default), or the age is negative because the clock is behind the stored
     * time. For example, a list stored 700 s ago with the default setting is expired.
     */
    public static boolean isServerListCacheExpired(Context context) {
        long serverListTime = VpnSettings.getServerListTime(context);
        long duration = (System.currentTimeMillis() - serverListTime);

        long expiredTime = 600L;
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("serverlist_new_config");
        if (config != null) {
            expiredTime = config.optInt("serverlist_cache_time", 600);
        }
        return serverListTime == 0 || duration > expiredTime * 1000 || duration < 0;
    }

    /**
     * Readiness here means only that BypassManager reports bypass enabled.
     */
    public static boolean isConnectionReady() {
        return BypassManager.getInstance().isBypassEnabled();
    }

    /**
     * Both SSR flags read the same "ssr_acl_config" object and are false when it is absent. This
     * one also logs the raw config.
     */
    public static boolean isSsrAclEnabled() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("ssr_acl_config");
        if (config != null) {
            Logger.debug("ssr_acl_enable", "config = " + config.toString());
        } else {
            Logger.debug("ssr_acl_enable", "config = null");
        }
        return config != null && config.optBoolean("ssr_acl_enable", false);
    }

    public static boolean isSsrELogEnabled() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("ssr_acl_config");
        return config != null && config.optBoolean("ssr_e_log", false);
    }

    /**
     * Shared by all callers. It stays 0 until recordPinglistTime runs, and returns to 0 after
     * resetPinglistTime.
     */
    private static long lastPinglistTime;

    public static boolean isPinglistCacheExpired() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("serverlist_new_config");
        int cacheTime = 60;
        if (config != null) {
            cacheTime = config.optInt("pinglist_cache_time", 60);
        }
        // cacheTime is in seconds. Multiplying by 1000L keeps the product in long arithmetic.
        return System.currentTimeMillis() - lastPinglistTime > cacheTime * 1000L;
    }

    /**
     * connected_minutes defaults to -1, which makes the limit -60000 ms, so without that key only
     * a connectedTime in the future passes. Inside the window the answer is the random_server
     * flag; outside it the answer is false.
     */
    public static boolean isReconnectRandomServer(long connectedTime) {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("refresh_servers_config");
        if (config != null) {
            JSONObject reconnectObject = config.optJSONObject("reconnect");
            if (reconnectObject != null) {
                int minute = reconnectObject.optInt("connected_minutes", -1);
                if (System.currentTimeMillis() - connectedTime <= 1000 * 60 * minute) {
                    return reconnectObject.optBoolean("random_server", false);
                }
            }
        }
        return false;
    }

    /**
     * Uses retry_times_random and falls back to retry_times only when the former is missing.
     * Returns true when retryCount equals any entry; counts not listed return false.
     */
    public static boolean shouldRetry(int retryCount) {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("refresh_servers_config");
        if (config != null) {
            JSONObject retryObject = config.optJSONObject("retry");
            if (retryObject != null) {
                JSONArray retryTimesRandomArray = retryObject.optJSONArray("retry_times_random");
                if (retryTimesRandomArray == null) {
                    retryTimesRandomArray = retryObject.optJSONArray("retry_times");
                }
                if (retryTimesRandomArray != null) {
                    for (int i = 0; i < retryTimesRandomArray.length(); i++) {
                        if (retryCount == retryTimesRandomArray.optInt(i, -1)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * False unless the retry object sets reset_retry_times to true.
     */
    public static boolean isResetRetryTimes() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("refresh_servers_config");
        if (config != null) {
            JSONObject retryObject = config.optJSONObject("retry");
            if (retryObject != null) {
                return retryObject.optBoolean("reset_retry_times", false);
            }
        }
        return false;
    }

    /**
     * Compares the device region case-insensitively with each entry of enable_summary_countries,
     * reading online config only.
     */
    public static boolean isSummaryLogEnabled(Context context) {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("ping_log_config");
        if (config != null) {
            JSONArray countries = config.optJSONArray("enable_summary_countries");
            if (countries != null) {
                String region = DeviceInfo.getRegion(context);
                for (int i = 0; i < countries.length(); i++) {
                    String country = countries.optString(i);
                    if (region.equalsIgnoreCase(country)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Acts only while the connection is younger than connected_minutes. refresh_interval defaults
     * to 0 through optInt, which makes any stored server list count as stale. In that case a
     * reload is queued and sync_timeout (default -1) is returned.
     */
    public static int getReconnectSyncTimeout(Context context, long connectedTime) {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("refresh_servers_config");
        if (config != null) {
            JSONObject reconnectObject = config.optJSONObject("reconnect");
            if (reconnectObject != null) {
                int minute = reconnectObject.optInt("connected_minutes", -1);
                if (System.currentTimeMillis() - connectedTime <= 1000 * 60 * minute) {
                    long serverListTime = VpnSettings.getServerListTime(context);

                    int refreshInterval = reconnectObject.optInt("refresh_interval");
                    if (System.currentTimeMillis() - serverListTime >= 1000 * 60 * refreshInterval) {
                        // "ping_only" is read but a full refresh is always requested
                        reconnectObject.optBoolean("ping_only", false);
                        PriorityExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH, false));
                        return reconnectObject.optInt("sync_timeout", -1);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Reads only retry_times, not retry_times_random, so a count that shouldRetry matched through
     * the random list can still return -1 here. The first matching entry decides. A list older
     * than refresh_interval minutes (0 if absent) queues a reload and returns sync_timeout;
     * otherwise -1 is returned without checking later entries.
     */
    public static int getRetrySyncTimeout(Context context, int retryCount) {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("refresh_servers_config");
        if (config != null) {
            JSONObject retryObject = config.optJSONObject("retry");
            if (retryObject != null) {
                JSONArray retryTimesArray = retryObject.optJSONArray("retry_times");
                if (retryTimesArray != null) {
                    for (int i = 0; i < retryTimesArray.length(); i++) {
                        if (retryCount == retryTimesArray.optInt(i, -1)) {
                            long serverListTime = VpnSettings.getServerListTime(context);
                            int refreshInterval = retryObject.optInt("refresh_interval");
                            if (System.currentTimeMillis() - serverListTime >= 1000 * 60 * refreshInterval) {
                                // "ping_only" is read but a full refresh is always requested
                                retryObject.optBoolean("ping_only", false);
                                PriorityExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH, false));
                                return retryObject.optInt("sync_timeout", -1);
                            } else {
                                return -1;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns -1 at once unless the server list was saved today, so a list from an earlier day
     * never triggers a reload here.
     */
    public static int getRushHourSyncTimeout(Context context) {
        long serverListTime = VpnSettings.getServerListTime(context);
        if (!DateUtils.isToday(serverListTime)) {
            return -1;
        }

        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("refresh_servers_config");
        if (config != null) {
            JSONObject foregroundObject = config.optJSONObject("foreground");
            if (foregroundObject != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(serverListTime);
                // Both hours come from Calendar in the default time zone, so they compare on the
                // same clock.
                int lastSyncHour = calendar.get(Calendar.HOUR_OF_DAY);
                calendar.setTimeInMillis(System.currentTimeMillis());
                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

                // A one-element rush_hours names a single hour, and a two-element one is [start
                // hour, length in hours]. A window triggers a reload only if the last save hour
                // lies outside it.
                JSONArray rushHours = foregroundObject.optJSONArray("rush_hours");
                if (rushHours != null) {
                    if (rushHours.length() == 1) {
                        // % 24 folds values such as 25 to 1. The reload happens when the current
                        // hour is that hour and the last save was in a different hour.
                        int rushHour = rushHours.optInt(0) % 24;
                        if (currentHour == rushHour && lastSyncHour != rushHour) {
                            PriorityExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH));
                            // sync_timeout_rush is used when present, otherwise sync_timeout; both
                            // default to -1.
                            if (foregroundObject.has("sync_timeout_rush")) {
                                return foregroundObject.optInt("sync_timeout_rush", -1);
                            } else {
                                return foregroundObject.optInt("sync_timeout", -1);
                            }
                        }
                    } else if (rushHours.length() == 2) {
                        int start = rushHours.optInt(0) % 24;
                        // end is start plus length. For example, [22, 4] gives 26, which wraps to
                        // 2, so the window covers hours 22 through 1.
                        int end = (rushHours.optInt(1) % 24) + start;
                        if (end >= 24) {
                            end -= 24;
                            // In a wrapped window the last save counts as outside when its hour is
                            // in [end, start). For example, with [22, 4], a save at hour 15 and a
                            // current hour of 23 trigger a reload.
                            if (currentHour >= start || currentHour < end) {
                                if (lastSyncHour < start && lastSyncHour >= end) {
                                    PriorityExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH));
                                    if (foregroundObject.has("sync_timeout_rush")) {
                                        return foregroundObject.optInt("sync_timeout_rush", -1);
                                    } else {
                                        return foregroundObject.optInt("sync_timeout", -1);
                                    }
                                }
                            }
                        } else if (currentHour >= start && currentHour < end) {
                            if (lastSyncHour < start || lastSyncHour >= end) {
                                PriorityExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH));
                                if (foregroundObject.has("sync_timeout_rush")) {
                                    return foregroundObject.optInt("sync_timeout_rush", -1);
                                } else {
                                    return foregroundObject.optInt("sync_timeout", -1);
                                }
                            }
                        }
                    }
                }

                // Reached when no rush window fired. Here refresh_interval defaults to -1 and must
                // be positive, unlike the reconnect and retry intervals. The list age is compared
                // in whole minutes.
                int refreshInterval = foregroundObject.optInt("refresh_interval", -1);
                long duration = System.currentTimeMillis() - serverListTime;
                if (refreshInterval > 0 && duration / 1000 / 60 >= refreshInterval) {
                    PriorityExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH));
                    return foregroundObject.optInt("sync_timeout", -1);
                }
            }
        }
        return -1;
    }

    /**
     * When a config is present, only excluded_countries counts: matching is case-insensitive,
     * empty entries are skipped, and a missing list allows retest. The built-in "AE,IR" list
     * applies only when the config is absent, and it is tested by substring containment.
     */
    public static boolean isRetestAllowed(Context context) {
        String region = DeviceInfo.getRegion(context);
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("retest_config");
        if (config != null) {
            JSONArray excludeCountries = config.optJSONArray("excluded_countries");
            if (excludeCountries != null) {
                for (int i = 0; i < excludeCountries.length(); i++) {
                    String country = excludeCountries.optString(i);
                    if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase(region)) {
                        return false;
                    }
                }
            }
        } else if ("AE,IR".contains(region)) {
            return false;
        }
        return true;
    }

    /**
     * The only reader here that uses getOnlineJsonOrOffline. Regions in enable_countries match
     * case-insensitively.
     */
    public static boolean isPingLogEnabled(Context context) {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOrOffline("ping_log_config");
        if (config != null) {
            JSONArray countries = config.optJSONArray("enable_countries");
            if (countries != null) {
                String region = DeviceInfo.getRegion(context);
                for (int i = 0; i < countries.length(); i++) {
                    String country = countries.optString(i);
                    if (region.equalsIgnoreCase(country)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stamps the current time, which isPinglistCacheExpired then measures against.
     */
    public static void recordPinglistTime() {
        lastPinglistTime = System.currentTimeMillis();
    }

}
