// Stand-in for Huawei HMS Ads Kit (an AAR) (not on Maven Central): only the members this app calls.
package com.huawei.hms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdLeave() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdImpression() {
    }
}
