/*
 * Wraps one rewarded video ad unit from the Pangle SDK in the shared rewarded-ad base. A load
 * first makes sure the SDK is initialised: loadRewardVideo either requests the ad at once or
 * starts SDK init, and on init success initCallback calls loadRewardVideo again, which then sends
 * the request. The ad is cached only when videoAdListener reports the video cached, and
 * hasCachedAd attaches interactionListener and shows it on the activity in activityRef. Closing
 * clears the ad and reloads when autoLoad is set, and a reward reaches the base only when the SDK
 * verifies it.
 */
package app.ad.reward;

import android.app.Activity;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import app.util.DeviceInfo;
import app.util.Logger;

import android.content.Context;
import android.util.Log;

import co.mellevel.lib.ad.rewarded.RewardedAdBase;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public class PangleRewardAd extends RewardedAdBase {
    /**
     * Set when the video is reported cached and cleared on close; a load error leaves it as it
     * was.
     */
    private TTRewardVideoAd rewardVideoAd;
    private TTAdNative adNative;
    private AdSlot adSlot;
    private TTAdNative.RewardVideoAdListener videoAdListener = new TTAdNative.RewardVideoAdListener() {
        @Override
        public void onError(int code, String message) {
            loading = false;
            Logger.error("ad-PangleReward", "error code: " + code + ", message: " + message);
            // Failures here are tracked and passed to the listener but not retried, unlike the two
            // Google wrappers.
            trackLoadFail("code: " + code + ", message: " + message);
            if (listener != null) {
                listener.onError();
            }
        }

        // The ad is not kept at this stage; it is taken only in the cached callback, so
        // isReadyToShow stays false until that arrives.
        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd videoAd) {
            //do nothing
        }

        @Override
        public void onRewardVideoCached(TTRewardVideoAd videoAd) {
            Logger.debug("ad-PangleReward", " rewardAd onAdLoaded");
            rewardVideoAd = videoAd;
            loading = false;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(PangleRewardAd.this);
            }
        }

        @Override
        public void onRewardVideoCached() {
            //do nothing
        }
    };

    private TTRewardVideoAd.RewardAdInteractionListener interactionListener = new TTRewardVideoAd.RewardAdInteractionListener() {
        @Override
        public void onAdShow() {
            Logger.debug("ad-PangleReward", "onAdShow");
            // Show success is tracked when the SDK reports the ad shown, not when show is called.
            trackShowSuccess();
        }

        @Override
        public void onAdVideoBarClick() {
            Logger.debug("ad-PangleReward", "onAdVideoBarClick");
        }

        @Override
        public void onAdClose() {
            Logger.debug("ad-PangleReward", "onAdClose");
            // Clearing here makes the next readiness check depend on a new load.
            rewardVideoAd = null;
            if (autoLoad) {
                ensureMainHandler();
            }
        }

        @Override
        public void onVideoComplete() {
            Logger.debug("ad-PangleReward", "onVideoComplete");
        }

        @Override
        public void onVideoError() {
            Logger.error("ad-PangleReward", "onVideoError");
            // This callback carries no code, so -1 is recorded with a fixed message.
            trackShowError(-1, "onVideoError");
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
            Logger.debug("ad-PangleReward", "onRewardVerify:" + rewardVerify);
            // A failed verification earns nothing, whatever amount is passed.
            if (rewardVerify) {
                onRewardEarned();
            }
        }

        @Override
        public void onSkippedVideo() {
            Logger.debug("ad-PangleReward", "onSkippedVideo");
        }

    };

    /**
     * Init success requests the ad that the load started.
     */
    private TTAdSdk.InitCallback initCallback = new TTAdSdk.InitCallback() {
        @Override
        public void success() {
            Logger.debug("ad-PangleReward", "load at pangle success");
            loadRewardVideo();
        }

        @Override
        public void fail(int code, String message) {
            // Init failure only clears loading; no listener is called and no retry is made.
            loading = false;
        }
    };

    public PangleRewardAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    private void loadRewardVideo() {
        // Set on both paths, so loading stays true through SDK init until a load callback or init
        // failure clears it.
        loading = true;
        // On the first load the SDK is not yet initialised, so this method runs twice: once to
        // start init and again from initCallback.success to send the request.
        if (TTAdSdk.isInitSuccess()) {
            Logger.debug("ad-PangleReward", "load");
            trackLoadStart();
            adSlot = new AdSlot.Builder()
                    .setCodeId(adSource)
                    .build();
            // A new slot and ad-native object are built for every load.
            adNative = TTAdSdk.getAdManager().createAdNative(context);
            adNative.loadRewardVideoAd(adSlot, videoAdListener);
        } else {
            Logger.debug("ad-PangleReward", "init start");

            TTAdConfig config = new TTAdConfig.Builder()
                    .appId(context.getString(R.string.pangle_app_id))
                    .setGDPR(0)
                    .setCCPA(0)
                    .debug(Logger.isLoggable(Log.DEBUG))
                    .build();
            TTAdSdk.init(context, config, initCallback);

        }
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Returns false when there is no live activity or no cached ad, without tracking a show
        // attempt.
        if (!isActivityAlive() || rewardVideoAd == null) {
            Logger.error("ad-PangleReward", "activity or rewardVideoAd is null");
            return false;
        }
        try {
            trackShowInvoke();
            rewardVideoAd.setRewardAdInteractionListener(interactionListener);
            rewardVideoAd.showRewardVideoAd((Activity) activityRef.get());
            Logger.debug("ad-PangleReward", "invoke show");
        } catch (Exception e) {
            DeviceInfo.reportError(e);
            return false;
        }
        return true;
    }

    @Override
    public String getFormatPlatform() {
        return "reward_pangle";
    }

    @Override
    public boolean isReadyToShow() {
        // The base ready flag wins outright; otherwise an expired cache reads as not ready even
        // while rewardVideoAd is set.
        if (ready) {
            return true;
        }
        if (isExpired()) {
            return false;
        }
        return rewardVideoAd != null;
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // The whole load is skipped while ready is set.
        if (!ready) {
            try {
                if (isExpired()) {
                    trackCacheExpired();
                    setSourceTag("auto_load_after_expired");
                }

                // Detaches the current listener before loading, so it must be set again to hear
                // this load's result.
                listener = null;
                loadRewardVideo();
            } catch (Throwable e) {
                loading = false;
                Logger.error("ad-PangleReward", "load exception: " + e.getMessage());
            }
        }
    }
}
