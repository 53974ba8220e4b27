// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.nativeads;

import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.StandInLoader;

public class NativeAd {
    private NativeAdEventListener listener;

    public void setNativeAdEventListener(NativeAdEventListener listener) {
        this.listener = listener;
    }

    /** Binding the ad to a view counts as its impression. */
    public void bindNativeAd(NativeAdView view) {
        StandInLoader.post(() -> {
            if (listener != null) listener.onImpression(new ImpressionData("{}"));
        });
    }
}
