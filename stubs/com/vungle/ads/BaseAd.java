// Stand-in for the Vungle (Liftoff Monetize) SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.vungle.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/** Shared load body: onAdLoaded after init with a placement id, else onAdFailedToLoad. */
public abstract class BaseAd {
    protected final String placementId;
    protected boolean loaded;

    protected BaseAd(String placementId) {
        this.placementId = placementId;
    }

    protected abstract BaseAdListener listener();

    protected static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void load(String bidPayload) {
        post(() -> {
            BaseAdListener l = listener();
            if (!VungleAds.isInitialized() || TextUtils.isEmpty(placementId)) {
                if (l != null) l.onAdFailedToLoad(this, new VungleError(2, "not initialized or empty placement id"));
                return;
            }
            loaded = true;
            if (l != null) l.onAdLoaded(this);
        });
    }

    public boolean canPlayAd() {
        return loaded;
    }
}
