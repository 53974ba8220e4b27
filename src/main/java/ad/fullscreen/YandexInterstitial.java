/*
 * Wraps a Yandex Mobile Ads interstitial for one ad unit. ensureMainHandler waits for YandexAgent
 * initialization, then requestAd loads through a reusable InterstitialAdLoader whose results reach
 * loadListener. A loaded ad gets eventListener attached and is shown by hasCachedAd.
 * eventListener's callbacks drive the inherited ready flag, notify listener and callback, and
 * trigger reloads after dismissal or a failed show. Load failures with codes 3 or 2 retry
 * immediately up to loadRetryCount, while other codes record a timestamp under adId/code in
 * AdCache. clearAd detaches eventListener whenever an ad is dropped.
 */
package ad.fullscreen;

import android.content.Context;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

import ad.BaseAd;
import app.ads.AdCache;
import app.util.Logger;
import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.AdManager2;
import ads.agent.YandexAgent;

public class YandexInterstitial extends BaseAd {
    private com.yandex.mobile.ads.interstitial.InterstitialAd ad;
    /**
     * Created on the first request and reused for later ones.
     */
    private InterstitialAdLoader adLoader;
    private final InterstitialAdLoadListener loadListener = new InterstitialAdLoadListener() {
        @Override
        public void onAdLoaded(com.yandex.mobile.ads.interstitial.InterstitialAd interstitialAd) {
            Logger.warn("ad-YandexFull", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackLoaded();

            ad = interstitialAd;
            // From here on, show events for this ad arrive through eventListener.
            ad.setAdEventListener(eventListener);
            retryCount = 0;

            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(YandexInterstitial.this);
            }
            // loading is cleared last, so isLoadingAd still returns true while listener and
            // callback handle the load.
            loading = false;
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            Logger.warn("ad-YandexFull", "load %s ad error_code:%s, error_msg:%s, placement %s",
                    getFormatPlatform(),
                    adRequestError.toString(),
                    getAdId(),
                    getPlacementName());

            try {
                if (listener != null) {
                    listener.onError();
                }
                if (callback != null) {
                    callback.onAdUnregistered(YandexInterstitial.this);
                }
                trackLoadFail(String.valueOf(adRequestError.getCode()));
                // Codes 3 and 2 are retried; any other code stores its failure time under
                // adId/code, for example "X/4" for code 4 on unit X.
                if (adRequestError.getCode() != 3 && adRequestError.getCode() != 2) {
                    // remember when this error happened
                    AdCache.putLong(context, getAdId() + "/" + adRequestError.getCode(), System.currentTimeMillis());
                } else {
                    if (retryCount < loadRetryCount) {
                        retryCount++;
                        // loading is cleared just before ensureMainHandler sets it again. The
                        // return skips the final reset, so the retry's loading stays true.
                        loading = false;
                        ensureMainHandler();
                        return;
                    }
                }
            } catch (OutOfMemoryError oom) {
                // An out-of-memory error while handling the failure tears down all ads through
                // AdManager2.
                AdManager2.destroyAll();
            }
            // Reached after a recorded failure, after retries run out, or after the out-of-memory
            // cleanup, and ends the load.
            loading = false;
        }
    };

    private final InterstitialAdEventListener eventListener = new InterstitialAdEventListener() {
        @Override
        public void onAdShown() {
            Logger.warn("ad-YandexFull", "display %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackShowSuccess();
            // ready stays true from the show until dismissal or a failed show, which blocks
            // reloads meanwhile.
            ready = true;
            if (listener != null) {
                listener.onAdShown();
            }
            if (callback != null) {
                callback.onAdRegistered(YandexInterstitial.this);
            }
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            Logger.debug("ad-YandexFull", "show error onAdFailedToShow msg: %s, ad: %s", adError.getDescription(), YandexInterstitial.this.toString());
            // No numeric code is taken from AdError, so -1 is reported along with the description.
            trackShowError(-1, adError.getDescription());
            ready = false;
            clearAd();
            autoLoadAfterShowError(YandexInterstitial.this);
            if (YandexInterstitial.this.listener != null) {
                listener.onAdFailed(YandexInterstitial.this, adError.getDescription());
                listener = null;
            }
        }

        @Override
        public void onAdDismissed() {
            Logger.warn("ad-YandexFull", "close %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            ready = false;
            clearAd();
            // Clears finishOnStop when the ad is dismissed.
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            if (listener != null) {
                listener.onAdDismissed();
            }
            autoLoadAfterShow(YandexInterstitial.this);
            listener = null;
        }

        @Override
        public void onAdClicked() {
            Logger.info("ad-YandexFull", "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            if (listener != null) {
                listener.onAdClicked();
            }
            trackClick();
        }

        @Override
        public void onAdImpression(ImpressionData impressionData) {
            Logger.debug("ad-YandexFull", "onAdImpression");
            if (listener != null) {
                listener.onAdImpression();
            }
        }
    };

    public YandexInterstitial(Context context, String unitId) {
        this.context = context;
        this.adSource = unitId;
    }

    /**
     * Detaches eventListener before dropping the reference, so the discarded ad no longer calls
     * back into this instance.
     */
    private void clearAd() {
        if (ad != null) {
            ad.setAdEventListener(null);
            ad = null;
        }
    }

    /**
     * Reattaches loadListener on every request, then asks for an ad for adSource.
     */
    private void requestAd() {
        if (adLoader == null) {
            adLoader = new InterstitialAdLoader(context);
        }

        adLoader.setAdLoadListener(loadListener);
        final AdRequestConfiguration.Builder builder = new AdRequestConfiguration.Builder(adSource);
        adLoader.loadAd(builder.build());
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

    @Override
    public boolean hasCachedAd() {
        if (ad != null && isActivityAlive()) {
            try {
                trackShowInvoke();
                // The activity comes from getActivity after isActivityAlive passes; any exception
                // from show makes this return false.
                ad.show(getActivity());
                return true;
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_yandex";
    }

    @Override
    public boolean isReadyToShow() {
        if (ready) {
            return true;
        }
        return ad != null && !isExpired() && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (!ready) {
            try {
                if (isExpired()) {
                    trackCacheExpired();
                    setSourceTag("auto_load_after_expired");
                }
                // The listener is dropped before the request, so load results reach only a
                // listener assigned afterwards.
                listener = null;
                Logger.warn("ad-YandexFull", "load ad, ad: %s", describe());
                loading = true;
                // requestAd runs as the initialize callback, so the request is sent only after
                // YandexAgent calls back.
                YandexAgent.initialize(context, () -> requestAd());
            } catch (Throwable throwable) {
            }
        }
    }
}
