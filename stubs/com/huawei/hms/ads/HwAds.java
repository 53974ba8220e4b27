// Stand-in for Huawei HMS Ads Kit (an AAR) (not on Maven Central): only the members this app calls.
package com.huawei.hms.ads;

import android.content.Context;

public final class HwAds {
    private static volatile boolean initialized;

    private HwAds() {
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
