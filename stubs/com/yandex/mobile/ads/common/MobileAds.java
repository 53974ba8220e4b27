// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class MobileAds {
    public static final MobileAds INSTANCE = new MobileAds();

    private MobileAds() {
    }

    public static void setUserConsent(boolean consent) {
    }

    public static void initialize(Context context, InitializationListener listener) {
        StandInLoader.post(() -> {
            if (listener != null) listener.onInitializationCompleted();
        });
    }
}
