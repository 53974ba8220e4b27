// Stand-in for Huawei HMS Ads Kit (an AAR) (not on Maven Central): only the members this app calls.
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {
    private String adId;
    private AdListener listener;
    private boolean loaded;
    private boolean loading;

    public InterstitialAd(Context context) {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdParam param) {
        loading = true;
        post(() -> {
            loading = false;
            if (!HwAds.isInitialized() || TextUtils.isEmpty(adId)) {
                if (listener != null) listener.onAdFailed(1);
                return;
            }
            loaded = true;
            if (listener != null) listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Shows a loaded ad: opened, impression, closed. */
    public void show(Activity activity) {
        post(() -> {
            if (!loaded || listener == null) return;
            loaded = false;
            listener.onAdOpened();
            listener.onAdImpression();
            listener.onAdClosed();
        });
    }
}
