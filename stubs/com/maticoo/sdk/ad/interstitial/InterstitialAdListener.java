// Stand-in for the Maticoo SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.maticoo.sdk.ad.interstitial;

public interface InterstitialAdListener {
    void onAdLoaded(String placementId);

    void onAdLoadFailed(String placementId, int code, String message);

    void onAdShowFailed(String placementId, int code, String message);

    void onAdClicked(String placementId);

    void onAdImpression(String placementId);

    void onAdClosed(String placementId);
}
