// Stand-in for the TradPlus SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.tradplus.ads.open.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;

public class TPInterstitial {
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;

    public TPInterstitial(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private TPAdInfo info() {
        TPAdInfo info = new TPAdInfo();
        info.adSourceName = "tradplus";
        info.adSourceId = "0";
        info.true_adunit_id = adUnitId;
        return info;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        post(() -> {
            if (listener == null) return;
            if (!TradPlusSdk.getIsInit() || TextUtils.isEmpty(adUnitId)) {
                listener.onAdFailed(new TPAdError(1, "not initialized or empty ad unit id"));
                return;
            }
            ready = true;
            listener.onAdLoaded(info());
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows a loaded ad: impression, closed. */
    public void showAd(Activity activity, String sceneId) {
        post(() -> {
            if (listener == null) return;
            if (!ready) {
                listener.onAdVideoError(info(), new TPAdError(2, "not ready"));
                return;
            }
            ready = false;
            listener.onAdImpression(info());
            listener.onAdClosed(info());
        });
    }
}
