// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

public class Interstitial {
    private final String location;
    private final InterstitialCallback callback;
    private boolean cached;

    public Interstitial(String location, InterstitialCallback callback, Mediation mediation) {
        this.location = location;
        this.callback = callback;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void cache() {
        post(() -> {
            if (!Chartboost.isSdkStarted() || TextUtils.isEmpty(location)) {
                callback.onAdLoaded(new CacheEvent(location), new CacheError("not started or empty location"));
                return;
            }
            cached = true;
            callback.onAdLoaded(new CacheEvent(location), null);
        });
    }

    public boolean isCached() {
        return cached;
    }

    /** Shows a cached ad: requested, shown, impression, dismiss. */
    public void show() {
        post(() -> {
            callback.onAdRequestedToShow(new ShowEvent(location));
            if (!cached) {
                callback.onAdShown(new ShowEvent(location), new ShowError("no cached ad"));
                return;
            }
            cached = false;
            callback.onAdShown(new ShowEvent(location), null);
            callback.onImpressionRecorded(new ImpressionEvent(location));
            callback.onAdDismiss(new DismissEvent(location));
        });
    }
}
