// Stand-in for the AppNext SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;

public class Interstitial {
    private final String placementId;
    private OnAdLoaded loaded;
    private OnAdOpened opened;
    private OnAdClicked clicked;
    private OnAdClosed closed;
    private OnAdError error;
    private boolean adLoaded;

    public Interstitial(Context context, String placementId) {
        this.placementId = placementId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setOnAdLoadedCallback(OnAdLoaded cb) {
        this.loaded = cb;
    }

    public void setOnAdOpenedCallback(OnAdOpened cb) {
        this.opened = cb;
    }

    public void setOnAdClickedCallback(OnAdClicked cb) {
        this.clicked = cb;
    }

    public void setOnAdClosedCallback(OnAdClosed cb) {
        this.closed = cb;
    }

    public void setOnAdErrorCallback(OnAdError cb) {
        this.error = cb;
    }

    public void loadAd() {
        post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                if (error != null) error.adError("Invalid placement id");
                return;
            }
            adLoaded = true;
            if (loaded != null) loaded.adLoaded(placementId);
        });
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /** Shows a loaded ad: opened, then closed. */
    public void showAd() {
        post(() -> {
            if (!adLoaded) {
                if (error != null) error.adError("Ad not ready");
                return;
            }
            adLoaded = false;
            if (opened != null) opened.adOpened();
            if (closed != null) closed.onAdClosed();
        });
    }
}
