/*
 * Wraps a Columbus interstitial. ensureMainHandler creates and loads a new InterstitialAd only
 * when ColumbusAgent.initialize returns true. adListener routes load, show, click and dismiss
 * events to the base tracking calls, listener and callback. hasCachedAd displays a loaded ad
 * through registerViewForInteraction. ready is set on show success and cleared on dismissal, but
 * isReadyToShow never reads it, and none of the callbacks requests a reload.
 */
package ad.fullscreen;

import android.content.Context;

import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.AdBid;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.AdInfo;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAd;
import com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad.InterstitialAdListener;

import ad.BaseAd;

import app.util.Logger;

import ads.agent.ColumbusAgent;

public class ColumbusFullAd extends BaseAd {

    /**
     * Replaced on each successful initialise in ensureMainHandler; null before the first one.
     */
    private InterstitialAd ad;

    public ColumbusFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;

        Logger.info("ColumbusFullAd", "ColumbusFullAd: new " + adSource);
    }

    /**
     * registerViewForInteraction is the call that puts the interstitial on screen, and it runs
     * only after isReadyToShow passes.
     */
    @Override
    public boolean hasCachedAd() {
        Logger.info("ColumbusFullAd", "show adId: %s", this.adSource);
        if (isReadyToShow()) {
            trackShowInvoke();
            ad.registerViewForInteraction();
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
        return "full_columbus";
    }

    /**
     * Relies only on the SDK's isAdLoaded plus the BaseAd expiry and timeout checks.
     */
    @Override
    public boolean isReadyToShow() {
        boolean isCached = ad != null && ad.isAdLoaded();
        return !isExpired() && isCached
                && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }


    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onError(int i, String s) {
            loading = false;
            Logger.info("ColumbusFullAd", "onError: adId = " + adSource + " code " + i + " msg " + s);
            trackLoadFail(String.valueOf(i));

            if (listener != null) {
                listener.onError();
            }
            if (callback != null) {
                callback.onAdUnregistered(ColumbusFullAd.this);
            }
        }

        @Override
        public void onAdLoadSuccess(AdBid adBid) {
            loading = false;

            Logger.info("ColumbusFullAd", "onAdLoadSuccess: adId =  " + adSource);
            trackLoaded();
            /*
              加载成功之后回调
             */
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(ColumbusFullAd.this);
            }
        }

        // Render results are only logged; impression handling happens in onAdShowSuccess.
        @Override
        public void onAdRenderSuccess(AdInfo adInfo) {
            Logger.info("ColumbusFullAd", "onAdRenderSuccess: ");

        }

        @Override
        public void onAdRenderFail(AdInfo adInfo, int i, String s) {
            Logger.info("ColumbusFullAd", "onAdRenderFail: adId = " + adSource + " code " + i + " msg " + s);
        }

        @Override
        public void onAdShow(AdInfo adInfo) {
            Logger.info("ColumbusFullAd", "onAdShow: adId =  " + adSource);
        }

        // Show errors reach listener.onAdFailed, but callback is not notified and ready is left
        // untouched.
        @Override
        public void onAdShowError(AdInfo adInfo, int errorCode, String s) {
            Logger.info("ColumbusFullAd", "onAdShowError: adId =  " + adSource + " code " + errorCode + " msg " + s);
            trackShowError(errorCode, s);

            if (listener != null) {
                listener.onAdFailed(ColumbusFullAd.this, s);
            }
        }

        @Override
        public void onAdClick(AdInfo adInfo) {
            Logger.info("ColumbusFullAd", "onAdClick: adId =  " + adSource);
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        // Clears ready but keeps both the listener and the ad.
        @Override
        public void onAdDismissed(AdInfo adInfo) {
            Logger.info("ColumbusFullAd", "onAdDismissed: adId =  " + adSource);
            ready = false;
            if (listener != null) {
                listener.onAdDismissed();
            }
        }

        @Override
        public void onAdShowSuccess(AdInfo adInfo) {
            Logger.info("ColumbusFullAd", "onAdShowSuccess: adId =  " + adSource);
            ready = true;
            trackShowSuccess();
            if (listener != null) {
                listener.onAdImpression();
            }
            if (callback != null) {
                callback.onAdRegistered(ColumbusFullAd.this);
            }

        }
    };

    /**
     * Skips loading while an ad is on screen. loading is set before initialisation, so a failed
     * initialise must reset it, as the else branch does.
     */
    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (ready) {
            return;
        }

        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }
        loading = true;
        Logger.info("ColumbusFullAd", "load adId: " +
                adSource);
        // The ad is created only when initialization reports success; otherwise loading is cleared
        // and no load begins.
        if (ColumbusAgent.initialize(context)) {
            ad = new InterstitialAd(context, adSource);

            ad.setAdEventListener(adListener);

            ad.loadAd();

            trackLoadStart();
        } else {
            loading = false;
        }
    }

}
