/*
 * Wraps one rewarded interstitial ad unit from the Google Mobile Ads SDK in the shared rewarded-ad
 * base, following the same load, retry and paid-event steps as the rewarded video wrapper in this
 * package. ensureMainHandler starts a load, and loadCallback caches the ad, hooks the paid-event
 * listener and a full-screen callback onto it, and notifies listener and callback. hasCachedAd
 * shows the cached ad and drops it at once, reloading when autoLoad is set. The
 * rewardedInterstitialAd field is the only cached state, and each load detaches the pending
 * listener before the request goes out.
 */
package app.ad.reward;

import android.app.Activity;
import app.util.Logger;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import ad.BaseAd;
import co.mellevel.lib.ad.rewarded.RewardedAdBase;

public class AdmobRewardedInterstitialAd extends RewardedAdBase {
    /**
     * Set in onAdLoaded and cleared in hasCachedAd right after show; a failed load leaves it as it
     * was.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;
    /**
     * Same revenue handling as the rewarded video class: 750,000 micros is stored as 0.75, and
     * only a positive value tracks a reshow success.
     */
    private final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue value) {
            String currencyCode = "";
            long valueMicros = 0L;
            int precisionType = 0;
            if (value != null) {
                currencyCode = value.getCurrencyCode();
                valueMicros = value.getValueMicros();
                precisionType = value.getPrecisionType();
            }
            Logger.warn("AdmobRewardedInterstitialAd", "onPaidEvent:  %s ad, id: %s ,placement: %s, CurrencyCode: %s ,ValueMicros: %s, PrecisionType: %s"
                    , getFormatPlatform()
                    , getAdId()
                    , getPlacementName()
                    , currencyCode
                    , valueMicros
                    , precisionType
            );
            setEcmPrice(valueMicros / 1000000d);
            setCurrencyCode(currencyCode);
            setPrecisionType(precisionType);
            if (valueMicros > 0) {
                trackReshowSuccess();
            }
        }
    };

    /**
     * Stores only the context and unit id; loading starts with initMainHandler.
     */
    public AdmobRewardedInterstitialAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }


    @Override
    public void initMainHandler() {
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Needs both a cached ad and a live activity; if either is missing it returns false and
        // tracks nothing.
        if (rewardedInterstitialAd != null && isActivityAlive()) {
            trackShowInvoke();
            rewardedInterstitialAd.show((Activity) activityRef.get(), rewardListener);
            // Cleared right after show rather than on dismissal, so isReadyToShow turns false at
            // once and an autoLoad request can run while this ad is still on screen.
            rewardedInterstitialAd = null;
            if (autoLoad) {
                initMainHandler();
            }
            return true;
        }
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "reward_interstitial_admob";
    }

    @Override
    public boolean isReadyToShow() {
        return rewardedInterstitialAd != null;
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        try {
            // An expired cache is reported, and the coming load is tagged as an automatic reload
            // after expiry.
            if (isExpired()) {
                trackCacheExpired();
                setSourceTag("auto_load_after_expired");
            }

            // Each new load detaches the current listener, so a caller must set its listener again
            // after this call to hear the result.
            listener = null;
            // Set before the request is issued, so isLoadingAd already reads true while the load
            // is in flight.
            loading = true;
            Logger.warn("AdmobRewardedInterstitialAd", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            RewardedInterstitialAd.load(context, adSource, new AdRequest.Builder().build(), loadCallback);
            trackLoadStart();
            startLoadWithEvent("ad_reward_interstitial_load");
        } catch (Throwable throwable) {
            //do nothing
        }
    }

    private final RewardedInterstitialAdLoadCallback loadCallback = new RewardedInterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedInterstitialAd ad) {
            rewardedInterstitialAd = ad;
            rewardedInterstitialAd.setOnPaidEventListener(paidEventListener);
            Logger.warn("AdmobRewardedInterstitialAd", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            loading = false;
            // Any success resets the retry budget for the next failure run.
            retryCount = 0;
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(AdmobRewardedInterstitialAd.this);
            }
            trackLoaded();
            trackLoadedEvent("ad_reward_interstitial_load");
            // Show success is tracked on onAdShowedFullScreenContent, not on impression as in the
            // rewarded video class. The callback goes on the loaded ad itself, since a listener may
            // already have shown it and cleared the field.
            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    trackShowError(adError.getCode(), adError.getMessage());
                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    trackShowSuccess();
                    super.onAdShowedFullScreenContent();
                }
            });
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Logger.warn("AdmobRewardedInterstitialAd", "load %s ad error %d, id %s, placement %s", getFormatPlatform(), loadAdError.getCode(), getAdId(), getPlacementName());
            loading = false;
            // The waiting listener hears of the error before a retry's load clears it. Only network
            // and invalid-request errors are retried, within loadRetryCount.
            if (listener != null) {
                listener.onError();
            }
            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR
                    || loadAdError.getCode() == AdRequest.ERROR_CODE_INVALID_REQUEST) {// 网络请求错误、无效请求
                // With loadRetryCount 1, a network error triggers one retry; a second network
                // error stops there, so two loads are made in all.
                if (retryCount < loadRetryCount) {
                    retryCount++;
                    ensureMainHandler();
                }
            }
            // Failure tracking runs after any retry has been issued; an exception from it is
            // printed and does not escape the callback.
            try {
                trackLoadFail(String.valueOf(loadAdError.getCode()));
                trackErrorEvent("ad_reward_load_failed", String.valueOf(loadAdError.getCode()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passed to every show call and forwards the reward to the base onRewardEarned.
     */
    private OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            Logger.warn("AdmobRewardedInterstitialAd", "user earned reward, id %s, placement %s", getAdId(), getPlacementName());
            onRewardEarned();
        }
    };
}
