/*
 * Records at class load whether the HwAds class is present, and through initialize() calls
 * HwAds.init only when it is.
 */
package ads.agent;

import android.content.Context;
import android.util.Log;

import app.util.Logger;

import com.huawei.hms.ads.HwAds;

public abstract class HuaweiAgent {

    private final static String TAG = "HuaweiAgent";
    private static boolean enabled;

    static {
        try {
            Class.forName("com.huawei.hms.ads.HwAds");
            enabled = true;
            Logger.info(TAG, "huawei ads is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "huawei ads is not enable! " + e.getMessage());
        }
    }

    public static void initialize(Context context) {
        Log.i(TAG, "init: ");
        // The isEnabled guard keeps HwAds.init from being called when the class was missing. No
        // flag here prevents repeated init calls.
        if (isEnabled()) {
            HwAds.init(context);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
