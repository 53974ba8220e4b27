// Stand-in for the Xiaomi Columbus (zeus) ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zeus.gmc.sdk.mobileads.columbus.ad.AdGlobalSdk;

public class InterstitialAd {
    private final String tagId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String tagId) {
        this.tagId = tagId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setAdEventListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        post(() -> {
            if (listener == null) return;
            if (!AdGlobalSdk.isInitialized() || TextUtils.isEmpty(tagId)) {
                listener.onError(1, "not initialized or empty tag id");
                return;
            }
            loaded = true;
            listener.onAdLoadSuccess(new AdBid());
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Shows a loaded ad: render, show, success, dismissed. */
    public void registerViewForInteraction() {
        post(() -> {
            if (listener == null) return;
            AdInfo info = new AdInfo();
            if (!loaded) {
                listener.onAdShowError(info, 2, "not loaded");
                return;
            }
            loaded = false;
            listener.onAdRenderSuccess(info);
            listener.onAdShow(info);
            listener.onAdShowSuccess(info);
            listener.onAdDismissed(info);
        });
    }
}
