/*
 * Wraps a Google Ad Manager interstitial so the shared BaseAd lifecycle can load it, report
 * whether it is ready, and show it. ensureMainHandler starts a load with an empty
 * AdManagerAdRequest. adLoadCallback stores the loaded ad, attaches the paid-event and full-screen
 * callbacks, and notifies listener and callback. hasCachedAd shows the stored ad on the activity
 * held in activityRef. The full-screen callbacks set ready on impression. On dismissal they clear
 * ready and the stored ad and then request a reload; a failed show also drops the ad.
 */
package ad.fullscreen;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback;

import ad.BaseAd;

import app.util.Logger;

import co.mellevel.lib.ad.AdManager2;

public class AdManagerFullAd extends BaseAd {

    /**
     * Set only by onAdLoaded and cleared after dismissal or a failed show; null means there is
     * nothing to show.
     */
    private AdManagerInterstitialAd interstitialAd;

    public AdManagerFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }


    /**
     * Runs the base setup, then starts a load unless ready marks an ad as already displayed.
     */
    @Override
    public void initMainHandler() {
        super.initMainHandler();
        if (ready) {
            return;
        }
        ensureMainHandler();
    }

    /**
     * Despite its name, this shows the ad. When a loaded ad exists and the activity is alive, it
     * records the show attempt, presents the interstitial and returns true. Otherwise it returns
     * false and starts no load.
     */
    @Override
    public boolean hasCachedAd() {
        if (interstitialAd != null && isActivityAlive()) {

            trackShowInvoke();
            // The cast expects activityRef to hold an Activity; isActivityAlive was checked just
            // before.
            interstitialAd.show((Activity) activityRef.get());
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
        return "full_adx";
    }

    /**
     * ready is set on impression, so an ad that is on screen counts as ready. Otherwise a loaded
     * ad must be neither expired nor past the transaction timeout.
     */
    @Override
    public boolean isReadyToShow() {
        if (ready) {
            return true;
        }
        return interstitialAd != null && !isExpired() && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }


    /**
     * Result handler passed to every AdManagerInterstitialAd.load call made in ensureMainHandler.
     */
    private final AdManagerInterstitialAdLoadCallback adLoadCallback = new AdManagerInterstitialAdLoadCallback() {

        @Override
        public void onAdLoaded(@NonNull AdManagerInterstitialAd ad) {
            Logger.warn("ad-adxFull", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            loading = false;
            interstitialAd = ad;

            // Both callbacks are attached before listener and callback hear of the load, so
            // revenue and show events from the first show reach this object.
            interstitialAd.setOnPaidEventListener(paidEventListener);

            interstitialAd.setFullScreenContentCallback(fullScreenCallback);

            trackLoaded();
            // A success resets the retry budget, so a later failure gets the full loadRetryCount
            // retries again.
            retryCount = 0;
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(AdManagerFullAd.this);
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
            loading = false;

            int errorCode = adError.getCode();
            Logger.warn("ad-adxFull", "load %s ad error %d, id %s, placement %s", getFormatPlatform(), errorCode, getAdId(), getPlacementName());
            // An OutOfMemoryError raised while notifying or retrying tears down all ads through
            // AdManager2.destroyAll instead of propagating.
            try {
                if (listener != null) {
                    listener.onError();
                }
                if (callback != null) {
                    callback.onAdUnregistered(AdManagerFullAd.this);
                }
                trackLoadFail(String.valueOf(errorCode));
                // retry on network error or invalid request
                if ((errorCode == 2 || errorCode == 1) && retryCount < loadRetryCount) {
                    // Example: with loadRetryCount 2, the first two failures with code 1 or 2 each
                    // start a new load. A third such failure stops, since retryCount is then 2.
                    retryCount++;
                    ensureMainHandler();
                }
            } catch (OutOfMemoryError ignored) {
                AdManager2.destroyAll();
            }
        }
    };

    /**
     * Stores the revenue the SDK reports for a paid event on the base ad.
     */
    private final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(@NonNull AdValue adValue) {

            // These defaults apply when adValue is null: an empty currency, value 0 and precision
            // 0.
            String currencyCode = "";
            long value = 0;
            int precisionType = 0;
            if (adValue != null) {
                currencyCode = adValue.getCurrencyCode();
                value = adValue.getValueMicros();
                precisionType = adValue.getPrecisionType();
            }

            Logger.warn("ad-adxFull", "onPaidEvent:  %s ad, id: %s ,placement: %s," +
                            " CurrencyCode: %s ,ValueMicros: %s, PrecisionType: %s",
                    getFormatPlatform(), getAdId(), getPlacementName(),
                    currencyCode, value, precisionType);

            // Converts micros to currency units; for example, 1,250,000 micros becomes 1.25.
            setEcmPrice(value / 1000_000d);
            setCurrencyCode(currencyCode);
            setPrecisionType(precisionType);

            // Only a paid event with a positive value triggers trackReshowSuccess.
            if (value > 0) {
                trackReshowSuccess();
            }
        }
    };
    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            Logger.warn("ad-adxFull", "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.warn("ad-adxFull", "close %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            // Clearing ready and the ad lets isReadyToShow and ensureMainHandler treat this slot
            // as empty before autoLoadAfterShow runs.
            ready = false;
            interstitialAd = null;
            if (listener != null) {
                listener.onAdDismissed();
            }
            autoLoadAfterShow(AdManagerFullAd.this);
            // The listener is dropped after the reload request, so events from the next ad reach
            // only a listener that is set afresh.
            listener = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            Logger.debug("ad-adxFull", "show error onAdFailedToShowFullScreenContent: %s,  ad : %s ", adError.toString(), AdManagerFullAd.this.toString());
            // The failed ad is discarded, so hasCachedAd returns false until a new load succeeds.
            interstitialAd = null;
            trackShowError(adError.getCode(), adError.getMessage());
            autoLoadAfterShowError(AdManagerFullAd.this);
            if (listener != null) {
                listener.onAdFailed(AdManagerFullAd.this, adError.getMessage());
            }
            listener = null;
        }

        @Override
        public void onAdImpression() {
            Logger.warn("ad-adxFull", "display %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackShowSuccess();
            // ready marks the ad as displayed. isReadyToShow then returns true and
            // ensureMainHandler skips loading until dismissal.
            ready = true;
            if (listener != null) {
                listener.onAdImpression();
            }
            if (callback != null) {
                callback.onAdRegistered(AdManagerFullAd.this);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Logger.debug("ad-adxFull", "onAdShowedFullScreenContent: ");
            if (listener != null) {
                listener.onAdShown();
            }
        }
    };

    /**
     * Starts one load unless an ad is on screen. An expired cache is tracked and the source tag is
     * changed first. listener is cleared, so a caller must register after the load starts. Any
     * Throwable from building or issuing the request is swallowed.
     */
    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (ready) {
            return;
        }
        try {
            if (isExpired()) {
                trackCacheExpired();
                setSourceTag("auto_load_after_expired");
            }
            listener = null;
            Logger.warn("ad-adxFull", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());

            // loading is set before the request so that isLoadingAd reports true while the SDK
            // works; both load callbacks reset it.
            loading = true;
            AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
            AdManagerInterstitialAd.load(context, adSource, adRequest, adLoadCallback);
            trackLoadStart();
        } catch (Throwable ignored) {
        }
    }
}
