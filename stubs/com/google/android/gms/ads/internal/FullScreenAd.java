// Stand-in for Google Mobile Ads (play-services-ads, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/** Shared body of the full-screen formats: show reports shown, impression, (reward,) dismissed. */
public abstract class FullScreenAd {
    private FullScreenContentCallback contentCallback;
    private OnPaidEventListener paidListener;
    private boolean shown;

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The error every format's load answers when the unit id is empty. */
    public static LoadAdError emptyUnitIdError() {
        return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "empty ad unit id", "stand-in");
    }

    /** Answers a load on the main thread: the ad, or an error when the unit id is empty. */
    public static <T> void answer(String adUnitId, T ad, java.util.function.Consumer<T> loaded, java.util.function.Consumer<LoadAdError> failed) {
        post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                failed.accept(emptyUnitIdError());
            } else {
                loaded.accept(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.contentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    protected void showAd(Activity activity, OnUserEarnedRewardListener rewardListener) {
        post(() -> {
            FullScreenContentCallback cb = contentCallback;
            if (shown || activity == null || activity.isFinishing()) {
                if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(shown ? 1 : 3, shown ? "ad already shown" : "no activity", "stand-in"));
                return;
            }
            shown = true;
            if (cb != null) {
                cb.onAdShowedFullScreenContent();
                cb.onAdImpression();
            }
            if (paidListener != null) paidListener.onPaidEvent(new AdValue(0, "USD", 0));
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem());
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
