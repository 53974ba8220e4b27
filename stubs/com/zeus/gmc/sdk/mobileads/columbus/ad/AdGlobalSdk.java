// Stand-in for the Xiaomi Columbus (zeus) ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.zeus.gmc.sdk.mobileads.columbus.ad;

import android.content.Context;

public final class AdGlobalSdk {
    private static volatile boolean initialized;

    private AdGlobalSdk() {
    }

    public static void setGDPRConsent(Boolean consent) {
    }

    public static void initialize(Context context, String appKey, String appSecret) {
        initialized = appKey != null && !appKey.isEmpty();
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
