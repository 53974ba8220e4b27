// Stand-in for the TaurusX SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.taurusx.tax.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TaurusXInterstitialAds {
    private String adUnitId;
    private OnTaurusXInterstitialListener listener;
    private boolean ready;

    public TaurusXInterstitialAds(Context context) {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setMute(boolean mute) {
    }

    public void setListener(OnTaurusXInterstitialListener listener) {
        this.listener = listener;
    }

    public void loadInterstitial() {
        post(() -> {
            if (listener == null) return;
            if (!TaurusXAds.isInitialized() || TextUtils.isEmpty(adUnitId)) {
                listener.onInterstitialFailed(1, "not initialized or empty ad unit id");
                return;
            }
            ready = true;
            listener.onInterstitialLoaded();
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        post(() -> {
            if (!ready || listener == null) return;
            ready = false;
            listener.onInterstitialOpened();
            listener.onInterstitialClosed();
        });
    }
}
