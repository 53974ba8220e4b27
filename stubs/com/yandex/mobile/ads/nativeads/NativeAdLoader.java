// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.nativeads;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.StandInLoader;

public class NativeAdLoader {
    private NativeAdLoadListener listener;

    public NativeAdLoader(Context context) {
    }

    public void setAdLoadListener(NativeAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(NativeAdRequestConfiguration cfg) {
        NativeAdLoadListener l = listener;
        if (l == null) return;
        AdRequestConfiguration c = cfg == null ? null : new AdRequestConfiguration.Builder(cfg.getAdUnitId()).build();
        StandInLoader.answer(c, NativeAd::new, l::onAdLoaded, l::onAdFailedToLoad);
    }
}
