/*
 * Loads and shows a TaurusX interstitial for the ad unit id in adSource. ensureMainHandler starts
 * a load unless an ad is ready: after TaurusXAgent.init succeeds it builds a fresh
 * TaurusXInterstitialAds with the unit id, mute setting and listener4, and asks it to load.
 * listener4 keeps the inherited loading, ready and canShow flags in step with SDK events and
 * forwards them to listener and callback. hasCachedAd shows only when isReadyToShow passes, which
 * asks the SDK object directly.
 */
package ad.fullscreen;

import android.content.Context;

import com.taurusx.tax.api.OnTaurusXInterstitialListener;
import com.taurusx.tax.api.TaurusXInterstitialAds;

import java.util.Objects;

import ad.BaseAd;
import ads.agent.TaurusXAgent;
import app.ads.AdClickHandler;
import app.util.Logger;

public class TaurusXFullAd extends BaseAd {
    /**
     * Replaced on every load, so only the most recently requested ad can be shown.
     */
    private TaurusXInterstitialAds ads;

    private final OnTaurusXInterstitialListener listener4 = new OnTaurusXInterstitialListener() {
        @Override
        public void onInterstitialLoaded() {
            Logger.info("TaurusXFullAd", "adId: %s, onInterstitialLoaded", adSource);
            loading = false;
            ready = true;
            canShow = true;
            trackLoaded();
            if (Objects.nonNull(listener)) {
                listener.onAdLoaded();
            }
            if (Objects.nonNull(callback)) {
                callback.onAdUpdated(TaurusXFullAd.this);
            }
        }

        @Override
        public void onInterstitialFailed(int errorCode, String errorMessage) {
            Logger.info("TaurusXFullAd", "adId: " + adSource + ", onInterstitialFailed errorCode:" + errorCode + "message：" + errorMessage);
            loading = false;
            ready = false;
            trackLoadFail(errorCode + ", " + errorMessage);
            // The failed-load hook runs before listener hears of the error.
            onAutoLoadAfterFailed(TaurusXFullAd.this);

            if (Objects.nonNull(listener)) {
                listener.onError(errorCode, errorMessage);
            }
        }

        @Override
        public void onInterstitialOpened() {
            Logger.info("TaurusXFullAd", "onInterstitialOpened");
            trackShowSuccess();
            ready = false;
            if (Objects.nonNull(listener)) {
                listener.onAdShown();
            }

            if (Objects.nonNull(callback)) {
                callback.onAdRegistered(TaurusXFullAd.this);
            }
        }

        @Override
        public void onInterstitialClosed() {
            Logger.info("TaurusXFullAd", "onInterstitialClosed");
            if (Objects.nonNull(listener)) {
                listener.onAdDismissed();
            }
            // Closing the ad starts the next load through the base class's after-show hook.
            autoLoadAfterShow(TaurusXFullAd.this);
        }

        @Override
        public void onInterstitialClicked() {
            Logger.info("TaurusXFullAd", "onInterstitialClicked");

            trackClick();
            ready = false;
            if (Objects.nonNull(listener)) {
                listener.onAdClicked();
            }
        }
    };

    public TaurusXFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
        Logger.info("TaurusXFullAd", "adId: %s ", adId);
    }

    @Override
    public boolean hasCachedAd() {
        if (isReadyToShow()) {
            trackShowInvoke();
            ads.show();
            return true;
        } else return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_taurusx";
    }

    @Override
    public boolean isReadyToShow() {
        // The ready flag is not consulted; an unexpired cache, a created ads object, the SDK's
        // isReady and no timed-out transaction are all required.
        return !isExpired() && ads != null && ads.isReady() && !isTransactionTimedOut();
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
        // loading is set before the agent init below and cleared again if that init fails.
        loading = true;
        Logger.info("TaurusXFullAd", "load , %s", toString());
        // When the agent cannot initialise, no ad object is made and loading is cleared again.
        if (TaurusXAgent.init(context)) {
            ads = new TaurusXInterstitialAds(context);
            ads.setAdUnitId(adSource);
            // Mute state is read at load time, so a later change applies only to the next load.
            ads.setMute(AdClickHandler.isMuted(context));
            ads.setListener(listener4);
            ads.loadInterstitial();
            trackLoadStart();
        } else {
            loading = false;
        }
    }
}
