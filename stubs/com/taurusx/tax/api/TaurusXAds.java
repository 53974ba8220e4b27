// Stand-in for the TaurusX SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.taurusx.tax.api;

import android.content.Context;

public final class TaurusXAds {
    private static volatile String appId;

    private TaurusXAds() {
    }

    public static void setCCPADoNotSell(int value) {
    }

    public static void setGDPRDataCollection(int value) {
    }

    public static void init(Context context, String id) {
        appId = id;
    }

    /** True after init with an app id (loads fail before). */
    public static boolean isInitialized() {
        return appId != null && !appId.isEmpty();
    }

    public static String getSdkVersion() {
        return "stand-in";
    }
}
