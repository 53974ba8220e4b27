/*
 * Wraps a Bigo interstitial. The request for the slot id is built once in the constructor and
 * reused for every load. ensureMainHandler marks loading and hands loadAd3 to
 * BigoAgent.initialize, which runs it when the SDK is ready. adLoadListener stores the loaded
 * InterstitialAd, takes its bid price as the eCPM and attaches adInteractionListener. Closing the
 * ad or a show error destroys it and asks BaseAd to reload.
 */
package ad.fullscreen;

import android.content.Context;

import androidx.annotation.NonNull;

import ad.BaseAd;

import app.util.Logger;

import ads.agent.BigoAgent;

import co.mellevel.lib.ad.AdConfigManager;

import sg.bigo.ads.api.AdBid;
import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.InterstitialAd;
import sg.bigo.ads.api.InterstitialAdLoader;
import sg.bigo.ads.api.InterstitialAdRequest;

public class BigoFullAd extends BaseAd {

    /**
     * Immutable and built once, so every load asks for the same slot.
     */
    private final InterstitialAdRequest adRequest;

    public BigoFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
        this.adRequest = new InterstitialAdRequest.Builder().withSlotId(adSource).build();

    }

    private InterstitialAd ad;

    /**
     * Releases the SDK ad and nulls the field, so isReadyToShow reports false until the next
     * successful load.
     */
    private void destroyAd() {
        if (this.ad != null) {
            this.ad.destroy();
            this.ad = null;
        }
    }

    /**
     * A new loader is built for each load, but all loaders share adLoadListener, so every result
     * lands in the same handler.
     */
    private void loadAd3() {
        Logger.debug("TAG_BigoFullAd", "load ad:  %s", toString());
        InterstitialAdLoader adLoader = new InterstitialAdLoader.Builder().withAdLoadListener(adLoadListener).build();
        adLoader.loadAd(adRequest);
        trackLoadStart();
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        if (ready) {
            return;
        }
        ensureMainHandler();
    }

    /**
     * ad is non-null whenever this branch runs, because isReadyToShow checks it first.
     */
    @Override
    public boolean hasCachedAd() {
        if (isReadyToShow()) {
            trackShowInvoke();
            ad.show();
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
        return "full_bigo";
    }

    /**
     * Requires the SDK's own expiry check and BaseAd's expiry and transaction-timeout checks to
     * pass. The ready flag is not consulted, so readiness depends only on the ad field holding an
     * ad.
     */
    @Override
    public boolean isReadyToShow() {
        boolean adLoaded = ad != null && !ad.isExpired();
        if (!adLoaded) {
            Logger.info("TAG_BigoFullAd",
                    "BIGO AD != null :  %s ", ad != null);
        }
        return adLoaded
                && !isExpired() && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }


    private final AdLoadListener<InterstitialAd> adLoadListener = new AdLoadListener<InterstitialAd>() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd adMaterial) {
            loading = false;
            ad = adMaterial;

            // A missing bid leaves the stored eCPM unchanged and logs 0.
            AdBid adBid = ad.getBid();
            double ecpm = 0d;
            if (adBid != null) {
                ecpm = adBid.getPrice();
                setEcmPrice(ecpm);
            }

            ad.setAdInteractionListener(adInteractionListener);
            Logger.warn("TAG_BigoFullAd", "load ad success, ad: %s,  ecmPrice: %s", describe(), ecpm);

            trackLoaded();
            // Resets retryCount; onError in this class issues no retry.
            retryCount = 0;
            /*
              加载成功之后回调
             */
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(BigoFullAd.this);
            }
        }

        @Override
        public void onError(@NonNull AdError adError) {
            loading = false;

            int code = adError.getCode();
            Logger.error("TAG_BigoFullAd", "load ad error: %s [ %s ] , ad: %s", code, adError.getMessage(), describe());
            if (listener != null) {
                listener.onError();
            }
            if (callback != null) {
                callback.onAdUnregistered(BigoFullAd.this);
            }
            trackLoadFail(String.valueOf(code));

        }
    };

    private final AdInteractionListener adInteractionListener = new AdInteractionListener() {
        @Override
        public void onAdClicked() {
            Logger.warn("TAG_BigoFullAd", "click ad, %s", describe());
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdOpened() {
            Logger.debug("TAG_BigoFullAd", "onAdOpened: %s", describe());
        }

        @Override
        public void onAdClosed() {
            Logger.warn("TAG_BigoFullAd", "close ad,  %s", describe());
            ready = false;
            if (listener != null) {
                listener.onAdDismissed();
            }
            // The ad is destroyed after the listener hears of the dismissal and before the reload
            // request, so the reload cannot reuse it.
            destroyAd();
            autoLoadAfterShow(BigoFullAd.this);
            listener = null;
        }

        @Override
        public void onAdError(@NonNull AdError adError) {
            Logger.error("TAG_BigoFullAd", "show error "
                            + " errCode: %s, errMsg: %s, ad: %s ",
                    adError.getCode(), adError.getMessage(), describe());
            trackShowError(adError.getCode(), adError.getMessage());
            destroyAd();
            autoLoadAfterShowError(BigoFullAd.this);
            if (listener != null) {

                listener.onAdFailed(BigoFullAd.this, adError.getMessage());
            }
            listener = null;
        }

        @Override
        public void onAdImpression() {
            // The bid price is read again at impression, so the stored eCPM reflects the bid at
            // display time.
            AdBid adBid = ad.getBid();
            double ecpm = 0d;
            if (adBid != null) {
                ecpm = adBid.getPrice();
                setEcmPrice(ecpm);
            }
            Logger.warn("TAG_BigoFullAd", "display ad,  %s, ecmPrice: %s", describe(), ecpm);
            // HuaweiFullAd sets this flag to true before showing; here it is set to false once the
            // impression is reported.
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            trackShowSuccess();
            ready = true;
            if (listener != null) {
                listener.onAdImpression();
            }
            if (callback != null) {
                callback.onAdRegistered(BigoFullAd.this);
            }
        }
    };

    /**
     * Returns while an ad is on screen. The load itself starts only inside the
     * BigoAgent.initialize callback, so loading stays true from here until adLoadListener reports.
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
        BigoAgent.initialize(context, this::loadAd3);
    }
}
