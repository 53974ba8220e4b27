/*
 * Detects the Xiaomi Columbus ad SDK on the classpath at class load and starts it through
 * initialize(), using a key and secret read from string resources. initialize() returns whether
 * the SDK is now started, either by this call or by an earlier one.
 */
package ads.agent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.util.Logger;


import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

public abstract class ColumbusAgent {

    private final static String TAG = "ColumbusAgent";
    private static boolean enabled;
    private static boolean initialized = false;

    static {
        try {
            Class.forName("com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk");
            enabled = true;
            Logger.info(TAG, "xiaomi columbus is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "xiaomi columbus is not enable! " + e.getMessage());
        }
    }

    public static boolean initialize(Context context) {
        Log.i(TAG, "initialize: ");
        // A null context returns false. Once a start has succeeded, later calls return true
        // without touching the SDK.
        if (context == null) return false;
        if (initialized) return true;

        String key = context.getString(R.string.xiaomi_columbus_app_key);
        String secret = context.getString(R.string.xiaomi_columbus_app_secret);
        // An empty key or secret returns false and leaves initialized false, so a later call may
        // retry.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            Log.w(TAG, "initialize: key or secret is empty !!");
            return false;
        }

        // Consent is set before the SDK is initialized.
        AdGlobalSdk.setGDPRConsent(Boolean.TRUE);
        AdGlobalSdk.initialize(context, key, secret);
        initialized = true;

        return true;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
