// Stand-in for the InMobi SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;

public class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void load() {
        post(() -> {
            if (!InMobiSdk.isSDKInitialized() || placementId <= 0) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus("not initialized or bad placement id"));
                return;
            }
            ready = true;
            listener.onAdLoadSucceeded(this, new AdMetaInfo());
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows: will display, displayed, impression, dismissed. */
    public void show() {
        post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(this);
                return;
            }
            ready = false;
            AdMetaInfo info = new AdMetaInfo();
            listener.onAdWillDisplay(this);
            listener.onAdDisplayed(this, info);
            listener.onAdImpression(this);
            listener.onAdDismissed(this);
        });
    }
}
