// Stand-in for the HiSavana SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.cloud.hisavana.sdk.api.listener;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdImpression() {
    }

    public void onClick() {
    }

    public void onError(int code, String message) {
    }

    public void onReward(String rewardName, int rewardNum) {
    }

    public void onClose() {
    }
}
