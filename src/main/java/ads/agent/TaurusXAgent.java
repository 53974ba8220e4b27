/*
 * Detects once, when the class loads, whether the TaurusX SDK class can be found. It also offers a
 * one-time SDK start that reads the app id from resources and sets the CCPA and GDPR flags before
 * initializing.
 */
package ads.agent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.text.TextUtils;

import app.util.Logger;

import com.taurusx.tax.api.TaurusXAds;

public abstract class TaurusXAgent {

    private static boolean taurusInstalled;

    private static boolean initialized;

    static {
        // Probing by name records the result in taurusInstalled, so a missing class is logged and
        // remembered rather than thrown.
        try {
            Class.forName("com.taurusx.tax.api.TaurusXAds");
            taurusInstalled = true;
            Logger.info("TaurusXAgent", "TaurusX is enable! ");
        } catch (ClassNotFoundException e) {
            taurusInstalled = false;
            Logger.warn("TaurusXAgent", "TaurusX is not enable! " + e.getMessage());
        }
        initialized = false;
    }

    /**
     * Returns false for a null context or an empty app id. Returns true when already started or
     * right after starting.
     */
    public static boolean init(Context context) {
        if (context == null) {
            return false;
        }

        if (initialized) {
            return true;
        }

        String appId = context.getString(R.string.taurusx_app_id);
        if (TextUtils.isEmpty(appId)) {
            Logger.error("TaurusXAgent", "initialize: taurusx_app_id is empty !!");
            return false;
        }

        TaurusXAds.setCCPADoNotSell(0);
        TaurusXAds.setGDPRDataCollection(0);
        TaurusXAds.init(context, appId);
        initialized = true;
        Logger.debug("TaurusXAgent", "After init, Version: %s", TaurusXAds.getSdkVersion());
        return true;
    }

    public static boolean isInstalled() {
        return taurusInstalled;
    }
}
