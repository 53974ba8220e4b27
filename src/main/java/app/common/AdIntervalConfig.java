/*
 * Reads interstitial ad limits from the remote JSON stored under "ad_interstitial_ctrl": a daily
 * cap per placement, where -1 means no value, and a cooldown in milliseconds that falls back to
 * one minute.
 */
package app.common;

import app.config.RemoteConfigManager;
import app.util.Logger;

import org.json.JSONObject;

public abstract class AdIntervalConfig {


    /**
     * 获取某个广告位的单日展示上限
     * @param posId 广告位 ID
     */
    public static int getDayMaxShowCount(String posId) {
        JSONObject adInterstitialConfig = getAdInterstitialConfig();
        if (adInterstitialConfig == null) {
            return -1;
        }

        JSONObject maxTimes = adInterstitialConfig.optJSONObject("day_max_show_count");
        if (maxTimes == null) {
            return -1;
        }

        // Gives -1 when posId is absent; for example {"day_max_show_count":{"p1":3}} gives 3 for
        // "p1".
        return maxTimes.optInt(posId, -1);
    }

    /**
     * 获取插屏广告冷却间隔时长（毫秒）
     */
    public static long getIntervalMillis() {
        JSONObject adInterstitialConfig = getAdInterstitialConfig();
        long intervalMillis = 60 * 1000;
        if (adInterstitialConfig != null && adInterstitialConfig.has("interval_sec")) {
            // interval is a long, so the multiply is done in long arithmetic; "interval_sec": 30
            // yields 30000, and a non-numeric value falls back to 60 and gives 60000.
            long interval = adInterstitialConfig.optInt("interval_sec", 60);
            intervalMillis = interval * 1000;
        } else {
            Logger.verbose("ad-AdShowHelper", "default interval: 1min");
        }
        return intervalMillis;
    }

    // 插屏广告全局配置
    private static JSONObject getAdInterstitialConfig() {
        return RemoteConfigManager.getInstance().getOnlineJsonOnly("ad_interstitial_ctrl");
    }
}
