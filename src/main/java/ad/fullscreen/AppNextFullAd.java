/*
 * Wraps an AppNext interstitial for the BaseAd lifecycle. ensureMainHandler needs an activity and
 * no ad on screen. It initialises the AppNext agent if needed, creates a new Interstitial,
 * registers the five callbacks and loads. hasCachedAd shows the ad once isReadyToShow holds. The
 * callbacks keep loading and ready in step with the SDK: a load clears loading, opening sets
 * ready, and closing clears ready and the listener. An error clears loading and is handed to
 * autoLoadAfterShowError.
 */
package ad.fullscreen;

import android.content.Context;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.callbacks.OnAdClicked;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.appnext.core.callbacks.OnAdOpened;

import ad.BaseAd;

import app.util.Logger;

import ads.agent.AppNextAgent;

public class AppNextFullAd extends BaseAd {
    private Interstitial interstitial;

    public AppNextFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }


    /**
     * Must run before loadAd so that the load result reaches loadedCallback or errorCallback.
     */
    private void registerListeners() {
        interstitial.setOnAdLoadedCallback(loadedCallback);
        interstitial.setOnAdOpenedCallback(openedCallback);
        interstitial.setOnAdClickedCallback(clickedCallback);
        interstitial.setOnAdClosedCallback(closedCallback);
        interstitial.setOnAdErrorCallback(errorCallback);
    }

    @Override
    public boolean hasCachedAd() {
        Logger.warn("AppNextFullAd", "--call show %s ad, id %s, placement %s, ad = %s"
                , getFormatPlatform(), adSource, getPlacementName(), interstitial);
        // Shows only when isReadyToShow; show errors are logged and the method returns false.
        try {
            if (!isReadyToShow()) {
                return false;
            }
            trackShowInvoke();
            interstitial.showAd();
        } catch (Exception e) {
            Logger.error("AppNextFullAd", "show Interstitial ERROR: " + e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_appnext";
    }

    /**
     * Returns true while an ad is on screen. Otherwise the SDK must report a loaded ad that is
     * neither expired nor past its transaction timeout.
     */
    @Override
    public boolean isReadyToShow() {
        if (ready) {
            return true;
        }
        return interstitial != null && interstitial.isAdLoaded() && !isExpired() && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }


    private final OnAdLoaded loadedCallback = new OnAdLoaded() {
        @Override
        public void adLoaded(String s) {
            loading = false;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(AppNextFullAd.this);
            }
        }
    };

    private final OnAdOpened openedCallback = new OnAdOpened() {

        @Override
        public void adOpened() {
            trackShowSuccess();
            ready = true;
            if (listener != null) {
                listener.onAdShown();
            }
            if (callback != null) {
                callback.onAdRegistered(AppNextFullAd.this);
            }
        }
    };

    private final OnAdClicked clickedCallback = new OnAdClicked() {
        @Override
        public void adClicked() {
            Logger.warn("AppNextFullAd", "click %s ad, id %s, placement %s", getFormatPlatform(), adSource, getPlacementName());
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }
    };
    /**
     * Unlike the error path, closing requests no new load; the listener is dropped after it is
     * told of the dismissal.
     */
    private final OnAdClosed closedCallback = new OnAdClosed() {

        @Override
        public void onAdClosed() {

            Logger.warn("AppNextFullAd", "close %s ad, id %s, placement %s", getFormatPlatform(), adSource, getPlacementName());

            ready = false;
            if (listener != null) {
                listener.onAdDismissed();
            }
            listener = null;
        }
    };

    /**
     * A single handler serves both load and show errors. Every error is therefore tracked as a
     * show error with code ERROR_CODE_APP_NEXT + 1 and then passed to autoLoadAfterShowError.
     */
    private final OnAdError errorCallback = new OnAdError() {
        @Override
        public void adError(String errorMessage) {
            Logger.warn("AppNextFullAd", " adError errorMessage=  %s", errorMessage);
            loading = false;
            trackShowError(ERROR_CODE_APP_NEXT + 1, errorMessage);
            autoLoadAfterShowError(AppNextFullAd.this);
            if (listener != null) {
                listener.onAdFailed(AppNextFullAd.this, errorMessage);
            }
        }
    };

    /**
     * Returns without loading when there is no activity or an ad is on screen. Each call replaces
     * interstitial with a new object, so any earlier loaded one is abandoned.
     */
    @Override
    public void ensureMainHandler() {
        if (getActivity() == null || ready) {
            return;
        }
        super.ensureMainHandler();

        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }

        if (!AppNextAgent.getInstance().isInitialized()) {
            AppNextAgent.getInstance().init(context);
        }

        interstitial = new Interstitial(context, adSource);

        registerListeners();
        interstitial.loadAd();
        trackLoadStart();
        // The listener is cleared after the load starts, so callers register for this load's
        // result only after ensureMainHandler returns.
        listener = null;
        Logger.warn("AppNextFullAd", "--call load %s ad, id %s, placement %s"
                , getFormatPlatform(), adSource, getPlacementName());
        loading = true;
    }

}
