// Stand-in for the Maticoo SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.maticoo.sdk.ad.interstitial;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.maticoo.sdk.core.MaticooAds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Static per-placement API, as in the SDK. */
public final class InterstitialAd {
    private static final Map<String, InterstitialAdListener> listeners = new HashMap<>();
    private static final Set<String> ready = new HashSet<>();

    private InterstitialAd() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static synchronized void setAdListener(String placementId, InterstitialAdListener listener) {
        listeners.put(placementId, listener);
    }

    private static synchronized InterstitialAdListener listener(String placementId) {
        return listeners.get(placementId);
    }

    public static synchronized boolean isReady(String placementId) {
        return ready.contains(placementId);
    }

    public static void load(String placementId) {
        post(() -> {
            InterstitialAdListener l = listener(placementId);
            if (!MaticooAds.isInit() || TextUtils.isEmpty(placementId)) {
                if (l != null) l.onAdLoadFailed(placementId, 1, "not initialized or empty placement id");
                return;
            }
            synchronized (InterstitialAd.class) {
                ready.add(placementId);
            }
            if (l != null) l.onAdLoaded(placementId);
        });
    }

    /** Shows a loaded placement: impression, closed. */
    public static void showAd(String placementId) {
        post(() -> {
            InterstitialAdListener l = listener(placementId);
            boolean wasReady;
            synchronized (InterstitialAd.class) {
                wasReady = ready.remove(placementId);
            }
            if (l == null) return;
            if (!wasReady) {
                l.onAdShowFailed(placementId, 2, "not ready");
                return;
            }
            l.onAdImpression(placementId);
            l.onAdClosed(placementId);
        });
    }
}
