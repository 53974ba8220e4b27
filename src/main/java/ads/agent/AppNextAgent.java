/*
 * Probes the classpath once at class load for two classes and records whether the AppNext ad SDK
 * and its extra API are present. The API flag depends only on ExoPlayer being found. A lazily
 * created singleton then calls Appnext.init through init(), which skips the call once an earlier
 * call has set the initialized flag.
 */
package ads.agent;

import android.content.Context;

import app.util.Logger;

import com.appnext.base.Appnext;

public class AppNextAgent {

    private final static String TAG = "AppNextAgent";
    private static boolean enabled;
    private static boolean apiEnabled;
    private volatile boolean initialized = false;

    static {
        try {
            // Class.forName throws ClassNotFoundException when the interstitial class is absent,
            // which sends control to the catch and leaves enabled false.
            Class.forName("com.appnext.ads.interstitial.Interstitial");
            enabled = true;

            Logger.info(TAG, "appNext is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "appNext is not enable! " + e.getMessage());
        }

        try {
            // apiEnabled is set independently of enabled, so it can be true even when the
            // interstitial class is missing.
            Class.forName("com.google.android.exoplayer2.ExoPlayer");
            apiEnabled = true;

            Logger.info(TAG, "appNextApi is enable! ");
        } catch (ClassNotFoundException e) {
            apiEnabled = false;
            Logger.warn(TAG, "appNextApi is not enable! " + e.getMessage());
        }
    }

    /**
     * Holder class, so the singleton is created on first call to getInstance().
     */
    abstract static class InstanceHolder {
        /**
         * The holder class is loaded only when getInstance() first reads this field, which delays
         * creating the singleton until then.
         */
        public static AppNextAgent instance = new AppNextAgent();
    }

    public static AppNextAgent getInstance() {
        return InstanceHolder.instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isApiEnabled() {
        return apiEnabled;
    }

    public void init(Context context) {
        // initialized is set only after Appnext.init returns, so if init throws the flag stays
        // false and a later call tries again.
        if (!initialized) {
            Appnext.init(context);
            initialized = true;
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    private AppNextAgent() {

    }
}
