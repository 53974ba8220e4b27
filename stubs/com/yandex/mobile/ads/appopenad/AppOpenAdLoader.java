// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.appopenad;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.StandInLoader;

public class AppOpenAdLoader {
    private AppOpenAdLoadListener listener;

    public AppOpenAdLoader(Context context) {
    }

    public void setAdLoadListener(AppOpenAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration cfg) {
        AppOpenAdLoadListener l = listener;
        if (l == null) return;
        StandInLoader.answer(cfg, AppOpenAd::new, l::onAdLoaded, l::onAdFailedToLoad);
    }
}
