// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {
    public static final MobileAds INSTANCE = new MobileAds();
    private static volatile boolean initialized;

    private MobileAds() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setUserConsent(boolean consent) {
    }

    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) listener.onInitializationCompleted();
        });
    }
}
