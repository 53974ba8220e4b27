// Stand-in for Google Mobile Ads (play-services-ads, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.internal.FullScreenAd;

public class RewardedInterstitialAd extends FullScreenAd {
    private RewardedInterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        answer(adUnitId, new RewardedInterstitialAd(), callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showAd(activity, listener);
    }
}
