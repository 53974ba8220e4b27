// Stand-in for Google Mobile Ads (play-services-ads, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.internal.FullScreenAd;

public class RewardedAd extends FullScreenAd {
    private RewardedAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        answer(adUnitId, new RewardedAd(), callback::onAdLoaded, callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showAd(activity, listener);
    }
}
