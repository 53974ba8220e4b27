/*
 * Detects the HiSavana SDK by looking for its interstitial class at class load. It also offers a
 * lazily created singleton whose initialize() calls AdManager.init with debug and test requests
 * off and the app id taken from resources.
 */
package ads.agent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;

import app.util.Logger;


import com.cloud.hisavana.sdk.api.config.AdManager;

public class HiSavanaAgent {

    private final static String TAG = "TAG-HiSavanaAgent";
    private static boolean enabled;
    private volatile boolean initialized = false;

    static {
        try {
            Class.forName("com.cloud.hisavana.sdk.api.adx.TInterstitial");
            enabled = true;

            Logger.info(TAG, "HiSavana is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "HiSavana is not enable! " + e.getMessage());
        }
    }

    /**
     * The singleton is built only when getInstance() first reads this field.
     */
    abstract static class InstanceHolder {
        public static HiSavanaAgent instance = new HiSavanaAgent();
    }

    public static HiSavanaAgent getInstance() {
        return InstanceHolder.instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public void initialize(Context context) {
        // initialized is set only after AdManager.init returns, so if it throws the flag stays
        // false and a later call retries.
        if (!initialized) {
            AdManager.init(context,
                    new AdManager.AdConfigBuilder().setDebug(false).testRequest(false)
                            .setAppId(context.getString(R.string.hisavana_app_id)).build());
            initialized = true;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    private HiSavanaAgent() {

    }
}
