/*
 * Loads and shows a Unity Ads interstitial for the placement id in adSource. ensureMainHandler
 * starts a load unless ready is set; initAndLoad checks the game id meta-data, clears canShow,
 * sets loading and initialises the SDK through UnityAgent, loading the placement once init
 * completes. loadListener and showListener update the inherited canShow, loading and ready flags
 * and retryCount, and forward events to listener and callback. hasCachedAd shows on the tracked
 * activity after setting AdConfigManager's finish-on-stop flag, which show failure, start and
 * completion turn off again.
 */
package ad.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import ad.BaseAd;
import ads.agent.UnityAgent;
import app.ads.AdClickHandler;
import app.util.Logger;
import co.mellevel.lib.ad.AdConfigManager;

public class UnityFullAd extends BaseAd {
    private final IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {

        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            canShow = true;
            loading = false;

            Logger.warn("UnityFullAd", "load ad success,  %s", describe());

            trackLoaded();
            // A successful load resets retryCount to zero.
            retryCount = 0;

            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(UnityFullAd.this);
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            Logger.debug("UnityFullAd", "load ad error, %s, %s, %s", error.name(), message, describe());

            // A load failure clears all three flags and tracks the error name; no auto-reload hook
            // is called here.
            canShow = false;
            loading = false;
            ready = false;

            if (listener != null) {
                listener.onError();
            }

            trackLoadFail(error.name());
        }
    };
    private final IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            Logger.error("UnityFullAd", "onUnityAdsShowFailure  error name: %s, error msg: %s", error.name(), message);
            AdConfigManager.getInstance(context).setFinishOnStop(false);

            canShow = false;
            ready = false;

            // The error's enum ordinal is used as the numeric code.
            trackShowError(error.ordinal(), error.name() + " , " + message);
            retryCount = 0;
            loading = false;

            autoLoadAfterShowError(UnityFullAd.this);

            // listener is told and then dropped, so it hears nothing further from this ad.
            if (listener != null) {
                listener.onAdFailed(UnityFullAd.this, message);
                listener = null;
            }
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            // Start events for other placements are ignored.
            if (TextUtils.equals(placementId, adSource)) {
                canShow = false;
                Logger.warn("UnityFullAd", "display ad, %s", describe());
                AdConfigManager.getInstance(context).setFinishOnStop(false);
                // ready is set at show start, so isReadyToShow returns true until completion or a
                // show failure clears it.
                ready = true;
                loading = false;
                trackShowSuccess();
                if (listener != null) {
                    listener.onAdShown();
                }
                if (callback != null) {
                    callback.onAdRegistered(UnityFullAd.this);
                }
            }
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
            Logger.warn("UnityFullAd", "click ad, %s", describe());
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            Logger.warn("UnityFullAd", "close ad, %s", describe());
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            // Completion clears ready, then the after-show hook starts the next load.
            ready = false;
            if (listener != null) {
                listener.onAdDismissed();
            }

            autoLoadAfterShow(UnityFullAd.this);

            listener = null;
        }
    };

    public UnityFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    /**
     * True when no activity has been tracked or the referenced one has been cleared.
     */
    private boolean isActivityGone() {
        return activityRef == null || activityRef.get() == null;
    }

    private void initAndLoad() {
        // A missing unity_game_id meta-data value stops the load before any flag changes.
        if (TextUtils.isEmpty(AdClickHandler.getMetaData(context, "unity_game_id"))) {
            Logger.error("UnityFullAd", "unityLoad: meta-data>>GAME ID empty");
            trackLoadFail("Unity Ad Game id CANNOT be empty");
            return;
        }

        // canShow is cleared so isReadyToShow stays false until onUnityAdsAdLoaded sets it again.
        canShow = false;
        loading = true;

        UnityAgent.getInstance().init(context, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                Logger.warn("UnityFullAd", "load: %s, isInitialized: %s", describe(), UnityAds.isInitialized());
                // The load starts only after init completes; its result comes to loadListener.
                UnityAds.load(adSource, loadListener);
                trackLoadStart();
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String msg) {
                // Init failure only clears loading; nothing is tracked and no reload is started.
                loading = false;
                Logger.error("UnityFullAd", "onInitializationFailed: %s, msg: %s", error.name(), msg);
            }
        });
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        if (isActivityGone()) {
            return false;
        }
        try {
            trackShowInvoke();

            AdConfigManager.getInstance(context).setFinishOnStop(true);

            UnityAds.show((Activity) activityRef.get(), adSource, showListener);
            return true;
        } catch (Exception e) {
            // A throw from show clears canShow, is tracked with code -1 and makes this return
            // false.
            canShow = false;
            trackShowError(-1, e.getMessage());
        }
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_unity";
    }

    @Override
    public boolean isReadyToShow() {
        if (ready) return true;
        // Without ready, showing depends on canShow from a load, an unexpired cache and no
        // timed-out transaction; the SDK itself is not asked.
        return !isExpired() && canShow && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (ready) {
            return;
        }
        // An expired cache is tracked and the reload is tagged with that cause.
        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }

        initAndLoad();
    }

}
