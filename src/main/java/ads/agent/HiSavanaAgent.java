package ads.agent;

import android.content.Context;

import app.util.Logger;

import co.mellevel.lib.ad.AdResources2;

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

    abstract static class InstanceHolder {
        public static HiSavanaAgent instance = new HiSavanaAgent();
    }

    public static HiSavanaAgent a() {
        return InstanceHolder.instance;
    }

    public static boolean c() {
        return enabled;
    }

    public void b(Context context) {
        if (!initialized) {
            // The app id string is read on every init attempt, and debug and test requests are
            // always off.
            AdManager.init(context,
                    new AdManager.AdConfigBuilder().setDebug(false).testRequest(false)
                            .setAppId(context.getString(AdResources2.hisavana_app_id)).build());
            initialized = true;
        }
    }

    public boolean d() {
        return initialized;
    }

    private HiSavanaAgent() {

    }
}
