/*
 * Wraps one rewarded video ad unit from the Google Mobile Ads SDK in the shared rewarded-ad base.
 * initMainHandler or ensureMainHandler starts a load, and loadCallback stores the returned ad and
 * notifies listener and callback. hasCachedAd then attaches the full-screen callback and shows the
 * stored ad on the activity held in activityRef. The rewardedAd field is the only cached state: it
 * is set on load success and cleared on load failure or dismissal, and isReadyToShow just tests
 * it. Dismissal reloads when autoLoad is set, network and invalid-request errors are retried up to
 * loadRetryCount, and each loaded ad gets the paid-event listener that records revenue.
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
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import co.mellevel.lib.ad.rewarded.RewardedAdBase;

/**
 * 谷歌激励视频，支持预加载
 */
public class AdmobRewardAd extends RewardedAdBase {
    /**
     * Showing the ad does not clear this field; only a failed load or the dismiss callback sets it
     * back to null.
     */
    private RewardedAd rewardedAd;
    /**
     * Attached to every ad in onAdLoaded; a null AdValue keeps the defaults, so the stored price
     * becomes 0 and no reshow success is tracked.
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
            Logger.warn("ad-admobReward", "onPaidEvent:  %s ad, id: %s ,placement: %s, CurrencyCode: %s ,ValueMicros: %s, PrecisionType: %s"
                    , getFormatPlatform()
                    , getAdId()
                    , getPlacementName()
                    , currencyCode
                    , valueMicros
                    , precisionType
            );
            // Converts micros to whole currency units, for example 2,500,000 micros becomes 2.5.
            setEcmPrice(valueMicros / 1000000d);
            setCurrencyCode(currencyCode);
            setPrecisionType(precisionType);
            // Only a positive paid value counts as a successful reshow; a zero value is stored but
            // not tracked.
            if (valueMicros > 0) {
                trackReshowSuccess();
            }
        }
    };

    /**
     * Stores only the context and unit id; no request goes out until initMainHandler or
     * ensureMainHandler runs.
     */
    public AdmobRewardAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    @Override
    public void initMainHandler() {
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Shows only when an ad is stored and the activity is alive, otherwise returns false with
        // nothing tracked; the full-screen callback is set just before show so dismiss, impression
        // and click events reach this instance.
        if (rewardedAd != null && isActivityAlive()) {
            trackShowInvoke();
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
            rewardedAd.show((Activity) activityRef.get(), rewardListener);
            trackShowEvent("ad_reward_show", null);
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
        return "reward_video_admob";
    }

    @Override
    public boolean isReadyToShow() {
        // Checks neither expiry nor the activity, so any stored ad counts as ready.
        return rewardedAd != null;
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        // Anything thrown while building or issuing the request leaves loading false and is
        // otherwise dropped, with no listener call.
        try {
            Logger.warn("ad-admobReward", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            AdRequest adRequest = new AdRequest.Builder().build();
            RewardedAd.load(context, adSource, adRequest, loadCallback);
            loading = true;
            trackLoadStart();
        } catch (Throwable e) {
            loading = false;
        }
    }

    private RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd rewardedAd) {
            Logger.warn("ad-admobReward", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            loading = false;
            AdmobRewardAd.this.rewardedAd = rewardedAd;
            rewardedAd.setOnPaidEventListener(paidEventListener);
            trackLoaded();
            trackLoadedEvent("ad_reward_loaded");
            // A success resets the retry budget, so a later run of failures again gets
            // loadRetryCount retries.
            retryCount = 0;
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(AdmobRewardAd.this);
            }

        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            Logger.warn("ad-admobReward", "load %s ad error %d, id %s, placement %s", getFormatPlatform(), loadAdError.getCode(), getAdId(), getPlacementName());
            loading = false;
            // Drops any earlier ad, so isReadyToShow turns false after a failed load.
            rewardedAd = null;
            trackLoadFail(String.valueOf(loadAdError.getCode()));
            trackErrorEvent("ad_reward_load_failed", String.valueOf(loadAdError));
            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR || loadAdError.getCode() == AdRequest.ERROR_CODE_INVALID_REQUEST) {// 网络请求错误、无效请求时重试
                // With loadRetryCount 2, a chain of network errors makes three loads in all: the
                // first one and two retries, after which retryCount 2 stops the check.
                if (retryCount < loadRetryCount) {
                    retryCount++;
                    ensureMainHandler();
                }
            }
            // Runs after any retry has already been issued, so the listener hears of every failed
            // attempt, retries included.
            if (listener != null) {
                listener.onError();
            }
        }
    };

    private final OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            Logger.warn("ad-admobReward", "user earned reward, id %s, placement %s", getAdId(), getPlacementName());
            onRewardEarned();
        }
    };

    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.warn("ad-admobReward", "close %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            // Clearing the ad here is what makes isReadyToShow false once the user closes it.
            rewardedAd = null;
            if (listener != null) {
                listener.onAdDismissed();
            }
            // With autoLoad on, a new ad is requested right after each close so the next show need
            // not wait.
            if (autoLoad) {
                initMainHandler();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
            Logger.error("ad-admobReward", "onAdFailedToShowFullScreenContent: " + adError.toString());
            // The ad is not cleared on a show failure, so it still reads as ready.
            trackShowError(adError.getCode(), adError.getMessage());
            if (listener != null) {
                listener.onAdFailed(AdmobRewardAd.this, adError.getMessage());
            }
        }

        @Override
        public void onAdImpression() {
            Logger.warn("ad-admobReward", "display %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackShowSuccess();
            if (listener != null) {
                listener.onAdImpression();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Logger.error("ad-admobReward", "onAdShowedFullScreenContent: ");
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onAdClicked() {
            Logger.error("ad-admobReward", "onAdClicked: ");
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }
    };

}
