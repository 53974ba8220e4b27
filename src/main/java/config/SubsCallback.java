package config;

import android.content.Context;

/**
 * What the paywall configuration needs to know about the app and its user: the host app supplies it
 * through OnlineConfigHelper.init, and PurchaseConfig2 matches guide conditions against it.
 */
public interface SubsCallback {
    boolean isExcluded(int accountId);

    boolean isTestMode();

    String getChannel(Context context);

    int getMode();

    boolean isOrganic(Context context);

    String getCampaign(Context context);

    String getMediaSource(Context context);

    /**
     * The user type that condition "user_status" lists are matched against.
     */
    int getUserType(Context context);

    int getVipLevel();

    String getCountryCode(Context context);

    /**
     * True when the user's subscription will not renew.
     */
    boolean isCancelled();

    boolean needUpgrade(int level);
}
