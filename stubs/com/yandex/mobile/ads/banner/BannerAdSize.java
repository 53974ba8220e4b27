// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    private BannerAdSize() {
    }

    public static BannerAdSize fixedSize(Context context, int width, int height) {
        return new BannerAdSize();
    }
}
