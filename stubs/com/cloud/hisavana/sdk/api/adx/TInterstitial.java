// Stand-in for the HiSavana SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.cloud.hisavana.sdk.api.adx;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cloud.hisavana.sdk.api.config.AdManager;
import com.cloud.hisavana.sdk.api.listener.AdListener;

public class TInterstitial {
    private final String slotId;
    private AdListener listener;
    private boolean loaded;

    public TInterstitial(String slotId) {
        this.slotId = slotId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        post(() -> {
            if (listener == null) return;
            if (!AdManager.isInitialized() || TextUtils.isEmpty(slotId)) {
                listener.onError(1, "not initialized or empty slot id");
                return;
            }
            loaded = true;
            listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows a loaded ad: impression, close. */
    public void show() {
        post(() -> {
            if (!loaded || listener == null) return;
            loaded = false;
            listener.onAdImpression();
            listener.onClose();
        });
    }
}
