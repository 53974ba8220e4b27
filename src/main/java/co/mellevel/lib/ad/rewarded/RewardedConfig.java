/*
 * Holds rewarded-ad settings as mutable statics; a timeout that is zero or negative is read back
 * as 30 seconds.
 */
package co.mellevel.lib.ad.rewarded;

public abstract class RewardedConfig {

    public static int timeoutSeconds = 30;
    public static int retryLimit = 10;

    public static int getTimeoutSeconds() {
        return timeoutSeconds > 0 ? timeoutSeconds : 30;
    }
}
