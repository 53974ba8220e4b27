/*
 * Checks once at class load whether the Pangle TTAdSdk class can be found by name, and exposes the
 * result through isEnabled(); nothing here starts the SDK.
 */
package ads.agent;

import app.util.Logger;

public abstract class PangleAgent {

    private final static String TAG = "PangleAgent";
    private static boolean enabled;

    static {
        try {
            Class.forName("com.bytedance.sdk.openadsdk.TTAdSdk");
            enabled = true;
            Logger.info(TAG, "Pangle is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "Pangle is not enable! " + e.getMessage());
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

}
