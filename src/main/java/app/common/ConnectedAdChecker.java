/*
 * Decides whether to show the ad after a VPN connection succeeds. Users inside a configured
 * reinstall-hours window always qualify, and everyone else qualifies once their connected count
 * reaches a remote threshold.
 */
package app.common;

import app.config.RemoteConfigManager;
import app.vpn.VpnUserState;

import android.content.Context;

import org.json.JSONObject;

/**
 * 连接成功广告显示条件判断
 */
public abstract class ConnectedAdChecker {

    private static boolean isReinstallAdInRange() {
        // 无用户信息或回装状态为 0 时不判断回装区间
        if (VpnUserState.userInfo == null || VpnUserState.userInfo.reinstallStatus == 0) {
            return false;
        }
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("reinstall_config");
        if (config == null) return false;

        JSONObject adRange = config.optJSONObject("ad_show_range");
        if (adRange == null) return false;
        int minHours = adRange.optInt("min_hours", 0);
        int maxHours = adRange.optInt("max_hours", Integer.MAX_VALUE);
        int userHours = VpnUserState.userInfo.reinstallHours;
        // The range is half-open: with min_hours 24 and max_hours 72, 48 hours qualifies and 72
        // does not; a missing bound defaults to 0 or Integer.MAX_VALUE.
        return userHours >= minHours && userHours < maxHours;
    }

    public static boolean shouldShowConnectedAd(Context context) {
        if (isReinstallAdInRange()) return true;

        // 正常频次检查：连接成功次数达到 min_connected_times
        JSONObject adConfig = RemoteConfigManager.getInstance().getOnlineJsonOnly("connected_ad_config");
        // Without remote config the threshold is 0; for example, min_connected_times 3 with 2
        // connections gives false.
        int minTimes = adConfig != null ? adConfig.optInt("min_connected_times", 0) : 0;
        return AdShowPrefs.getConnectedCount(context) >= minTimes;
    }
}
