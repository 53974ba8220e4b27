// Stand-in for the Xiaomi Columbus (zeus) ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad;

public interface InterstitialAdListener {
    void onError(int code, String message);

    void onAdLoadSuccess(AdBid adBid);

    void onAdRenderSuccess(AdInfo adInfo);

    void onAdRenderFail(AdInfo adInfo, int code, String message);

    void onAdShow(AdInfo adInfo);

    void onAdShowError(AdInfo adInfo, int code, String message);

    void onAdClick(AdInfo adInfo);

    void onAdDismissed(AdInfo adInfo);

    void onAdShowSuccess(AdInfo adInfo);
}
