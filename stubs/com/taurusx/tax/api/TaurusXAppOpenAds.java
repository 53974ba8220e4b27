// Stand-in for the TaurusX SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.taurusx.tax.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TaurusXAppOpenAds {
    private String adUnitId;
    private OnTaurusXAppOpenAdListener listener;
    private boolean ready;

    public TaurusXAppOpenAds(Context context) {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(OnTaurusXAppOpenAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        post(() -> {
            if (listener == null) return;
            if (!TaurusXAds.isInitialized() || TextUtils.isEmpty(adUnitId)) {
                listener.onAppOpenAdsOpenFailed("not initialized or empty ad unit id");
                return;
            }
            ready = true;
            listener.onAppOpenAdsLoaded();
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        post(() -> {
            if (listener == null) return;
            if (!ready) {
                listener.onAppOpenAdsOpenFailed("not ready");
                return;
            }
            ready = false;
            listener.onAppOpenAdsOpened();
            listener.onAppOpenAdsClosed();
        });
    }
}
