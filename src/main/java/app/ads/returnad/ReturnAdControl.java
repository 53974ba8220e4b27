/*
 * Reads the remote return-ad interval and turns it into milliseconds, falling back to 10000 ms
 * when the value is empty, not a number, zero or negative.
 */
package app.ads.returnad;

import app.config.RemoteConfigManager;

import app.util.Logger;

import android.text.TextUtils;

public abstract class ReturnAdControl {

    /**
     * 回廣告間隔
     *
     * @return interval in milliseconds
     */
    public static long getReturnAdInterval() {
        // remote value is given in seconds
        String intervalSec = RemoteConfigManager.getInstance().getOnlineString("return_ad_interval_sec");
        if (TextUtils.isEmpty(intervalSec)) {
            intervalSec = "0";
        }
        long interval = -1;
        try {
            interval = Long.parseLong(intervalSec) * 1000;
        } catch (NumberFormatException ignored) {
        }

        // Example: a remote "30" gives 30000; "abc" keeps -1 and an empty value becomes 0, so both
        // take the default.
        if (interval <= 0) {
            interval = 10000L;
            Logger.info("ReturnAdCtrl", "remote is 0, set return app interval (default)" + interval);
        } else {
            Logger.info("ReturnAdCtrl", "remote return app interval=" + interval);

        }
        return interval;
    }
}
