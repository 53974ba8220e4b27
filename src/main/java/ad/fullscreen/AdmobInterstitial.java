/*
 * Wraps a Google Mobile Ads interstitial for one ad unit. ensureMainHandler starts a load, and
 * loadCallback either stores the loaded ad or records the failure. hasCachedAd shows the stored
 * ad, after which fullScreenCallback and paidEventListener report its lifecycle and revenue. The
 * ad field and the inherited loading, ready, listener and callback fields are the shared state:
 * loading spans a request, ready spans from impression to dismissal, and listener is cleared after
 * each show ends. Failures with codes 1 or 2 reload at once up to loadRetryCount, while other
 * codes store a timestamp that isFullScreen can read back to hold off for a configured number of
 * seconds.
 */
package ad.fullscreen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import ad.BaseAd;
import app.ads.AdCache;
import app.config.RemoteConfigManager;
import app.util.Logger;
import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.AdManager2;

import org.json.JSONObject;

public class AdmobInterstitial extends BaseAd {
    /**
     * Holds the loaded interstitial from onAdLoaded until a show is dismissed or fails to show;
     * null means there is nothing to show.
     */
    private InterstitialAd ad;
    private final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            Logger.warn("ad-admobFull", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackLoaded();

            // A success resets the retry budget, so a later failure gets the full loadRetryCount
            // retries again.
            retryCount = 0;
            loading = false;
            ad = interstitialAd;

            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(AdmobInterstitial.this);
            }
            // Attaches revenue reporting to each newly loaded ad, after listener and callback have
            // been told of the load.
            if (ad != null) {
                ad.setOnPaidEventListener(paidEventListener);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // loading is cleared first, so isLoadingAd reports false even if a listener call below
            // throws.
            loading = false;
            int errCode = loadAdError.getCode();
            Logger.warn("ad-admobFull", "load %s ad error %d, id %s, placement %s", getFormatPlatform(), errCode, getAdId(), getPlacementName());

            try {
                if (listener != null) {
                    listener.onError();
                }
                if (callback != null) {
                    callback.onAdUnregistered(AdmobInterstitial.this);
                }
                trackLoadFail(String.valueOf(errCode));
                // Codes 1 and 2 are retried. Every other code records the failure time under the
                // key adId/code; for example, code 5 on unit X is stored under "X/5".
                if (errCode != 2 && errCode != 1) {
                    // remember when this error happened
                    AdCache.putLong(context, getAdId() + "/" + errCode, System.currentTimeMillis());
                } else {
                    // Retries stop once retryCount reaches loadRetryCount. With loadRetryCount 2,
                    // the counts go 0 to 1 to 2, so the third failure in a row stops retrying.
                    if (retryCount < loadRetryCount) {
                        // A device flagged by the remote "admob_full_ad_ban_reload_config" setting
                        // gets no retry, and retryCount is left unchanged.
                        if (AdConfigManager.isBannedDevice("admob_full_ad_ban_reload_config")) {
                            return;
                        }
                        retryCount++;
                        ensureMainHandler();
                    }
                }
            } catch (OutOfMemoryError oom) {
                AdManager2.destroyAll();
            }
        }
    };

    /**
     * Copies the paid value onto this ad. With no adValue, it records an empty currency, a price
     * of zero and precision 0.
     */
    private final OnPaidEventListener paidEventListener = (adValue) -> {
        String currencyCode = "";
        long valueMicros = 0L;
        int precisionType = 0;
        if (adValue != null) {
            currencyCode = adValue.getCurrencyCode();
            valueMicros = adValue.getValueMicros();
            precisionType = adValue.getPrecisionType();
        }
        Logger.warn("ad-admobFull", "onPaidEvent:  %s ad, id: %s ,placement: %s, CurrencyCode: %s ,ValueMicros: %s, PrecisionType: %s", getFormatPlatform(), getAdId(), getPlacementName(), currencyCode, valueMicros, precisionType);
        // Converts micro-units to whole currency units; for example, 2,500,000 micros becomes 2.5.
        setEcmPrice(((double) valueMicros) / 1000000.0d);
        setCurrencyCode(currencyCode);
        setPrecisionType(precisionType);
        // Only a positive value calls trackReshowSuccess.
        if (valueMicros > 0) {
            trackReshowSuccess();
        }
    };

    /**
     * Attached in hasCachedAd right before show, so it reports only ads that this class presents.
     */
    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdClicked() {
            Logger.warn("ad-admobFull", "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            // Clears the finishOnStop flag that hasCachedAd set to true before showing.
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            Logger.warn("ad-admobFull", "close %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            // Dismissal ends the showing state, so loads may start again and isReadyToShow falls
            // back to checking ad.
            ready = false;
            ad = null;
            if (listener != null) {
                listener.onAdDismissed();
            }
            autoLoadAfterShow(AdmobInterstitial.this);
            // Cleared after the notification and the auto-load, so a later show must supply its
            // own listener.
            listener = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            Logger.debug("ad-admobFull", "show error onAdFailedToShowFullScreenContent errMsg: %s,  ad : %s ", adError.toString(), AdmobInterstitial.this.toString());
            // Drops the ad that could not be shown, then reports the error and starts a reload.
            ad = null;
            trackShowError(adError.getCode(), adError.getMessage());
            autoLoadAfterShowError(AdmobInterstitial.this);
            if (listener != null) {
                listener.onAdFailed(AdmobInterstitial.this, adError.getMessage());
            }
            listener = null;
        }

        @Override
        public void onAdImpression() {
            Logger.warn("ad-admobFull", "display %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            trackShowSuccess();
            // ready stays true from the impression until dismissal. During that span isReadyToShow
            // returns true and ensureMainHandler skips loading.
            ready = true;

            if (listener != null) {
                listener.onAdImpression();
            }
            if (callback != null) {
                callback.onAdRegistered(AdmobInterstitial.this);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            Logger.debug("ad-admobFull", "onAdShowedFullScreenContent: ");
            if (listener != null) {
                listener.onAdShown();
            }
        }
    };

    /**
     * adSource is the ad unit id passed to every load and returned by getAdId.
     */
    public AdmobInterstitial(Context context, String adSource) {
        this.context = context;
        this.adSource = adSource;
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        // No new load is started while an ad is on screen.
        if (ready) {
            return;
        }
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Shows the stored ad when one is loaded and the activity is alive. It returns true once
        // show is called, and false if nothing is loaded or show throws.
        if (ad != null && isActivityAlive()) {
            try {
                trackShowInvoke();
                // finishOnStop is set before showing and cleared by the click, impression and
                // dismissal callbacks.
                AdConfigManager.getInstance(context).setFinishOnStop(true);
                ad.setFullScreenContentCallback(fullScreenCallback);
                ad.show((Activity) activityRef.get());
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
        return "full_admob";
    }

    @Override
    public boolean isFullScreen() {
        // Returns true while this unit is inside a lock window after a recent no-fill or internal
        // error. Both windows come from the "admob" object of the remote "ad_load_error_limits"
        // JSON.
        JSONObject limits = RemoteConfigManager.getInstance().getOnlineJsonOnly("ad_load_error_limits");
        if (limits != null) {
            JSONObject admobLimits = limits.optJSONObject("admob");
            if (admobLimits != null) {
                // 没有广告错误上报时间
                int noFillInterval = admobLimits.optInt("lock_secs_no_fill", 0);
                long admobNoFillErrorTime = AdCache.getLong(context, getAdId() + "/" + AdRequest.ERROR_CODE_NO_FILL);
                // Elapsed milliseconds are cut to whole seconds. With lock_secs_no_fill 60, an
                // error stored 59,999 ms ago gives 59 < 60 and locks, while one stored 60,000 ms
                // ago does not. A stored time at or after now is ignored.
                if (System.currentTimeMillis() > admobNoFillErrorTime && ((System.currentTimeMillis() - admobNoFillErrorTime) / 1000 < noFillInterval)) {
                    return true;
                }

                // 内部错误上报时间
                int internalErrorInterval = admobLimits.optInt("lock_secs_internal_error", 0);
                long admobInternalErrorTime = AdCache.getLong(context, getAdId() + "/" + AdRequest.ERROR_CODE_INTERNAL_ERROR);
                if (System.currentTimeMillis() > admobInternalErrorTime && ((System.currentTimeMillis() - admobInternalErrorTime) / 1000 < internalErrorInterval)) {
                    return true;
                }

            }
        }
        return false;
    }

    @Override
    public boolean isReadyToShow() {
        if (ready) {
            return true;
        }
        // Outside a show, a loaded ad counts only if it is neither expired nor past the
        // transaction timeout.
        return ad != null && !isExpired() && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // A load is started only when no ad is on screen.
        if (!ready) {
            try {
                if (isExpired()) {
                    trackCacheExpired();
                    // Tags this load with the expiry source before the request is sent.
                    setSourceTag("auto_load_after_expired");
                }
                // The listener is dropped before the request, so load results reach only a
                // listener assigned after this call.
                listener = null;
                Logger.warn("ad-admobFull", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                loading = true;
                // Create new ad
                AdRequest adRequest = new AdRequest.Builder().build();
                // Each call builds a fresh default request. The result arrives in loadCallback,
                // which replaces ad on success.
                InterstitialAd.load(context, adSource, adRequest, loadCallback);
                trackLoadStart();
            } catch (Throwable t) {
            }
        }
    }
}
