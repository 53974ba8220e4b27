// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.nativeads;

public class NativeAd {
    /** The stand-in never shows the ad, so it fires no events. */
    public void setNativeAdEventListener(NativeAdEventListener listener) {
    }
}
