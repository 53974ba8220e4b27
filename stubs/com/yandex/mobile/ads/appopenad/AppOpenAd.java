// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.appopenad;

import android.app.Activity;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.StandInLoader;

public class AppOpenAd {
    private AppOpenAdEventListener listener;
    private boolean shown;

    public void setAdEventListener(AppOpenAdEventListener listener) {
        this.listener = listener;
    }

    /** Shows once: shown, impression, dismissed. */
    public void show(Activity activity) {
        StandInLoader.post(() -> {
            AppOpenAdEventListener l = listener;
            if (l == null) return;
            if (shown) {
                l.onAdFailedToShow(new AdError("ad already shown"));
                return;
            }
            shown = true;
            l.onAdShown();
            l.onAdImpression(new ImpressionData());
            l.onAdDismissed();
        });
    }
}
