/*
 * Wraps one Bigo splash ad slot. ensureMainHandler initializes the Bigo SDK through BigoAgent with
 * loadAd as the follow-up; the loader's listener stores the returned SplashAd, reads its bid price
 * and reports success or failure. hasCachedAd shows the ad once isReadyToShow passes. The
 * interaction listener tracks impressions and clicks, and on close, skip or show error destroys
 * the SplashAd; only close and show error request another load. The shared ready flag is set on
 * impression and cleared on close or skip, and ensureMainHandler loads nothing while it is set.
 */
package app.ad.open;

import app.util.Logger;

import android.content.Context;

import ad.BaseAd;

import ads.agent.BigoAgent;

import co.mellevel.lib.ad.AdConfigManager;

import sg.bigo.ads.api.Ad;
import sg.bigo.ads.api.AdBid;
import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.SplashAd;
import sg.bigo.ads.api.SplashAdInteractionListener;
import sg.bigo.ads.api.SplashAdLoader;
import sg.bigo.ads.api.SplashAdRequest;

public class BigoOpenAd extends BaseAd {

    private SplashAd splashAd;

    /**
     * Built once in the constructor from the slot id, so every load reuses the same request.
     */
    private final SplashAdRequest splashAdRequest;
    private final SplashAdLoader splashAdLoader = new SplashAdLoader.Builder().withAdLoadListener(
            new AdLoadListener() {

                @Override
                public void onAdLoaded(Ad ad) {
                    // The cast assumes the loader hands back a splash ad; onSplashAdLoaded does
                    // the rest.
                    onSplashAdLoaded((SplashAd) ad);
                }

                @Override
                public void onError(AdError error) {
                    // A failed load leaves any earlier splashAd in place; only loading is cleared
                    // before reporting.
                    loading = false;
                    int errorCode = error.getCode();
                    Logger.info("BigoOpenAd", "load %s ad error %d (%s), id %s, placement %s",
                            getFormatPlatform(), errorCode, error.getMessage(), getAdId(), getPlacementName());
                    if (listener != null) {
                        listener.onError();
                    }
                    if (callback != null) {
                        callback.onAdUnregistered(BigoOpenAd.this);
                    }
                    trackLoadFail(String.valueOf(errorCode));
                }

                public void onSplashAdLoaded(SplashAd splashAd) {
                    loading = false;
                    BigoOpenAd.this.splashAd = splashAd;
                    // ecpm stays 0 for logging when the ad carries no bid, and setEcmPrice is then
                    // not called, so the previous price is kept.
                    double ecpm = 0;
                    AdBid adBid = BigoOpenAd.this.splashAd.getBid();
                    if (adBid != null){
                        ecpm = adBid.getPrice();
                        setEcmPrice(ecpm);
                    }
                    // The interaction listener is attached before success is reported, so a show
                    // started from listener.onAdLoaded already has its callbacks wired.
                    BigoOpenAd.this.splashAd.setAdInteractionListener(interactionListener);
                    Logger.info("BigoOpenAd", "load %s ad success, id %s, placement %s ,ecmPrice :%s", getFormatPlatform(), getAdId(), getPlacementName(),ecpm);
                    trackLoaded();
                    // A successful load resets the inherited retry counter.
                    retryCount = 0;
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                    if (callback != null) {
                        callback.onAdUpdated(BigoOpenAd.this);
                    }
                }
            }
    ).build();


    private final SplashAdInteractionListener interactionListener = new SplashAdInteractionListener() {
        @Override
        public void onAdClicked() {
            Logger.info("BigoOpenAd", "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdClosed() {
            Logger.info("BigoOpenAd", "close %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            ready = false;
            if (listener != null) {
                listener.onAdDismissed();
            }
            // The closed ad is destroyed before the reload request; destroyAd also nulls splashAd,
            // so isReadyToShow turns false.
            destroyAd();
            autoLoadAfterShow(BigoOpenAd.this);
            listener = null;
        }

        @Override
        public void onAdError(AdError adError) {
            Logger.error("BigoOpenAd", "show error onAdError errMsg: %s , %s ,  ad: %s", adError.getCode(), adError.getMessage(), BigoOpenAd.this.toString());
            // Unlike close and skip, ready is not cleared on this path.
            destroyAd();
            autoLoadAfterShowError(BigoOpenAd.this);
            if (listener != null) {
                listener.onAdFailed(BigoOpenAd.this, adError.getMessage());
                listener = null;
            }
        }

        @Override
        public void onAdFinished() {
            Logger.debug("BigoOpenAd", "onAdFinished:");
        }

        @Override
        public void onAdImpression() {
            Logger.info("BigoOpenAd", "display %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            ready = true;
            trackShowSuccess();
            if (listener != null) {
                listener.onAdImpression();
            }
            if (callback != null) {
                callback.onAdRegistered(BigoOpenAd.this);
            }
        }

        @Override
        public void onAdOpened() {
            Logger.debug("BigoOpenAd", "onAdOpened:");
        }

        @Override
        public void onAdSkipped() {
            Logger.debug("BigoOpenAd", "onAdSkipped:");
            // Handled like a close, except that no new load is requested here.
            ready = false;
            if (listener != null) {
                listener.onAdDismissed();
            }
            destroyAd();
            listener = null;
        }
    };

    public BigoOpenAd(Context context, String adId) {
        // The context is stored as passed, not its application context.
        this.context = context;
        adSource = adId;
        splashAdRequest = new SplashAdRequest.Builder().withSlotId(adId).build();
        // Initialization starts here with no follow-up; ensureMainHandler initializes again with
        // loadAd as the callback.
        BigoAgent.initialize(context,null);
    }

    private void loadAd() {
        Logger.info("BigoOpenAd", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
        // loading is not set here; ensureMainHandler sets it before initialization.
        splashAdLoader.loadAd(splashAdRequest);
        trackLoadStart();
    }

    public void destroyAd() {
        // A second call finds splashAd null and only assigns null again.
        if (splashAd != null) {
            splashAd.destroy();
        }
        splashAd = null;
    }

    @Override
    public boolean hasCachedAd() {
        // isReadyToShow requires a non-null splashAd, so show is reached only with an ad held.
        if (isReadyToShow()) {
            trackShowInvoke();
            splashAd.show();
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
        return "open_bigo";
    }

    @Override
    public boolean isReadyToShow() {
        // The SDK's own expiry is only logged here; the return below rejects it.
        if (splashAd != null&& splashAd.isExpired()){
            Logger.debug("BigoOpenAd", "BIGO Open AD expired");
        }
        // There is no ready shortcut: even an ad on screen counts as showable only while the
        // SplashAd is still held and unexpired.
        return !isExpired() && splashAd != null && !splashAd.isExpired() && !isTransactionTimedOut();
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
        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }
        // loading is set before initialization finishes because loadAd runs later as the BigoAgent
        // callback; only the load listener clears it.
        loading = true;
        BigoAgent.initialize(context, this::loadAd);
    }
}
