/*
 * Wraps one AdMob app open ad unit in the BaseAd life cycle. ensureMainHandler requests an ad,
 * AdLoadCallback stores the loaded AppOpenAd and reports it to listener and callback, and
 * hasCachedAd shows it on the held activity. The full-screen callback then tracks impressions,
 * clicks and show errors. On dismissal or show failure it drops the ad and asks for the next load
 * through autoLoadAfterShow or autoLoadAfterShowError. The shared ready flag is set when a show
 * starts or an impression arrives, and cleared when the ad closes, fails or is reset; while it is
 * set no new load is started.
 */
package app.ad.open;

import app.util.Logger;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.appopen.AppOpenAd;

import ad.BaseAd;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.AdManager2;

public class AdmobOpenAd extends BaseAd {

    /**
     * Null until a load succeeds, and set back to null on dismissal, show failure, load failure
     * and reset, so non-null means a loaded ad that has not yet closed or failed.
     */
    private AppOpenAd appOpenAd;

    private final AdLoadCallback loadCallback = new AdLoadCallback();
    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            Logger.warn("ad-admobOpen", "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            // Undoes the true value set in hasCachedAd just before show; dismissal and impression
            // reset it the same way.
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.warn("ad-admobOpen", "close %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            // Cleared here because ensureMainHandler skips loading while ready is true, and
            // isReadyToShow would otherwise keep reporting this finished ad as showable.
            ready = false;
            appOpenAd = null;
            if (listener != null) {
                listener.onAdDismissed();
            }
            autoLoadAfterShow(AdmobOpenAd.this);
            listener = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            Logger.debug("ad-admobOpen", "show error onAdFailedToShowFullScreenContent: %s,  ad : %s ", adError.toString(), AdmobOpenAd.this.toString());
            // The failed ad is dropped and ready cleared before tracking and the reload request,
            // matching the dismissal path.
            appOpenAd = null;
            ready = false;
            trackShowError(adError.getCode(), adError.getMessage());
            autoLoadAfterShowError(AdmobOpenAd.this);
            if (listener != null) {
                listener.onAdFailed(AdmobOpenAd.this, adError.toString());
            }
            listener = null;
        }

        @Override
        public void onAdImpression() {
            Logger.warn("ad-admobOpen", "display %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            trackShowSuccess();
            // Also set in hasCachedAd; because isReadyToShow returns early on ready, the ad on
            // screen keeps counting as ready until it closes.
            ready = true;
            if (listener != null) {
                listener.onAdImpression();
            }
            if (callback != null) {
                callback.onAdRegistered(AdmobOpenAd.this);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Logger.debug("ad-admobOpen", "onAdShowedFullScreenContent: ");
            if (listener != null) {
                listener.onAdShown();
            }
        }
    };

    private final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Defaults used when the SDK passes a null value: empty currency, zero micros, zero
            // precision.
            String currency = "";
            long valueMicros = 0;
            int precisionType = 0;
            if (adValue != null) {
                currency = adValue.getCurrencyCode();
                valueMicros = adValue.getValueMicros();
                precisionType = adValue.getPrecisionType();
            }
            Logger.warn("ad-admobOpen", "onPaidEvent:  %s ad, id: %s ,placement: %s, CurrencyCode: %s ,ValueMicros: %s, PrecisionType: %s", getFormatPlatform(), getAdId(), getPlacementName(), currency, valueMicros, precisionType);
            // The value arrives in micros, so dividing by 1e6 gives the currency amount, e.g.
            // 1,250,000 micros becomes 1.25.
            setEcmPrice(valueMicros / 1e6);
            setCurrencyCode(currency);
            setPrecisionType(precisionType);
            // Zero-value events, including the null case above, still update the price fields but
            // are not tracked.
            if (valueMicros > 0) {
                trackReshowSuccess();
            }
        }
    };

    public AdmobOpenAd(Context context, String adId) {
        // Keeps the application context so this object holds no activity; the activity used for
        // showing comes from activityRef instead.
        this.context = context.getApplicationContext();
        adSource = adId;
    }

    @Override
    public void initMainHandler() {
        // Starting a load right after base setup means a new instance begins fetching as soon as
        // it is initialized.
        super.initMainHandler();
        ensureMainHandler();
    }

    public void reset() {
        // Forgets the loaded ad without calling any SDK method on it and detaches the listener.
        appOpenAd = null;
        ready = false;
        listener = null;
    }

    @Override
    public boolean hasCachedAd() {
        // Shows only with a stored ad and a live activity; an exception from the cast or show is
        // swallowed and reported as false, with ready and FinishOnStop left as already set.
        if (appOpenAd != null && isActivityAlive()) {
            try {
                trackShowInvoke();
                // Set before show so isReadyToShow and ensureMainHandler treat the ad as in use at
                // once, before the impression arrives.
                ready = true;
                AdConfigManager.getInstance(context).setFinishOnStop(true);
                appOpenAd.setFullScreenContentCallback(fullScreenCallback);
                appOpenAd.show((Activity) activityRef.get());
                return true;
            } catch (Throwable ignore) {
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
        return "open_admob";
    }

    @Override
    public boolean isReadyToShow() {
        // With ready false, the stored ad must also be neither expired by BaseAd nor past the
        // transaction timeout.
        if (ready) {
            return true;
        } else {
            return appOpenAd != null && !isExpired() && !isTransactionTimedOut();
        }
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // Nothing is loaded while an ad is marked ready; when the base reports expiry the reload
        // is tagged auto_load_after_expired for tracking.
        if (!ready) {
            if (isExpired()) {
                trackCacheExpired();
                setSourceTag("auto_load_after_expired");
            }
            try {
                // The listener is detached before each request, so load results reach only a
                // listener attached after this call.
                listener = null;
                AdRequest request = new AdRequest.Builder().build();
                Logger.warn("ad-admobOpen", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                AppOpenAd.load(context, adSource, request, loadCallback);
                // loading and the load-start event are set only after AppOpenAd.load returns; if
                // building or loading throws, both are skipped and the error is ignored.
                loading = true;
                trackLoadStart();
            } catch (Throwable ignore) {
            }
        }
    }

    private class AdLoadCallback extends AppOpenAd.AppOpenAdLoadCallback {

        @Override
        public void onAdLoaded(AppOpenAd ad) {
            super.onAdLoaded(ad);
            // The ad is stored before listeners run, so isReadyToShow already sees it when
            // onAdLoaded and onAdUpdated fire.
            appOpenAd = ad;
            Logger.warn("ad-admobOpen", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            // Attaching the paid listener here routes revenue from this ad into setEcmPrice.
            appOpenAd.setOnPaidEventListener(paidEventListener);
            loading = false;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(AdmobOpenAd.this);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            int errorCode = adError.getCode();
            Logger.warn("ad-admobOpen", "load %s ad error %d [ %s ], id %s, placement %s", getFormatPlatform(), errorCode, adError.getMessage(), getAdId(), getPlacementName());
            loading = false;
            // A failed load also drops any previously held ad.
            appOpenAd = null;
            try {
                if (AdmobOpenAd.this.listener != null) {
                    AdmobOpenAd.this.listener.onError();
                }
                if (callback != null) {
                    callback.onAdUnregistered(AdmobOpenAd.this);
                }
                trackLoadFail(String.valueOf(errorCode));
                // retry on network error (2) or invalid request (1)
                if ((errorCode == 2
                        || errorCode == 1) && retryCount < loadRetryCount) {
                    // Each retry reruns ensureMainHandler, which issues a fresh request; for
                    // example, with retryCount 0 and loadRetryCount 2, two failures with code 2
                    // each retry and the third stops.
                    retryCount++;
                    ensureMainHandler();
                }
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError from the reporting steps above is answered with
                // AdManager2.destroyAll() rather than propagated.
                AdManager2.destroyAll();
            }
        }
    }
}
