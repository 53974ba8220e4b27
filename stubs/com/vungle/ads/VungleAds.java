// Stand-in for the Vungle (Liftoff Monetize) SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.vungle.ads;

import android.content.Context;
import android.text.TextUtils;

public final class VungleAds {
    private static volatile boolean initialized;

    private VungleAds() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(Context context, String appId, InitializationListener listener) {
        BaseAd.post(() -> {
            if (TextUtils.isEmpty(appId)) {
                if (listener != null) listener.onError(new VungleError(6, "app id is empty"));
                return;
            }
            initialized = true;
            if (listener != null) listener.onSuccess();
        });
    }
}
