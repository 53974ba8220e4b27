/*
 * Wraps a Chartboost interstitial. Every load goes through loadChartboost, which initialises the
 * SDK through ChartboostAgent with a ChartboostStartListener. When the SDK start completes,
 * onChartboostStarted either creates and caches a new Interstitial or reports failure.
 * interstitialCallback handles cache, show, click and dismiss events, setting ready when the ad
 * displays and clearing it on dismissal. Both dismissal and a show error start a new load at once.
 */
package ad.fullscreen;

import android.content.Context;

import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickError;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;
import com.chartboost.sdk.events.StartError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ad.BaseAd;

import app.util.Logger;

import ads.agent.ChartboostAgent;

import co.mellevel.lib.ad.AdManager2;

public class ChartboostFullAd extends BaseAd {

    /**
     * Replaced on each successful SDK start; null until the first start succeeds.
     */
    private Interstitial interstitial = null;

    public ChartboostFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    /**
     * Initialisation is requested on every load, and caching happens only inside the start
     * callback, so each load depends on that callback arriving.
     */
    private void loadChartboost() {
        ChartboostAgent.getInstance().initialize(context, new ChartboostStartListener(this));
    }

    // Called once the Chartboost SDK has started; caches the interstitial or reports the failure.
    void onChartboostStarted(StartError startError) {
        // A null StartError means success. A new Interstitial is created each time, replacing any
        // earlier one.
        if (startError == null) {
            interstitial = new Interstitial(adSource, interstitialCallback, null);
            interstitial.cache();
        } else {
            Logger.error("TAG_ChartBoostFullAd", "Chartboost.start failed: " + startError.toString());
            loading = false;
            try {
                if (listener != null) {
                    listener.onError();
                }

                if (callback != null) {
                    callback.onAdUnregistered(this);
                }
            } catch (OutOfMemoryError e) {
                AdManager2.destroyAll();
            }

        }
    }


    /**
     * Shows the cached interstitial once isReadyToShow holds. trackShowInvoke runs in
     * onAdRequestedToShow rather than here. An exception from show is logged, and the method still
     * returns true.
     */
    @Override
    public boolean hasCachedAd() {
        if (!isReadyToShow()) {
            Logger.error("TAG_ChartBoostFullAd", "Failed to show ad: Interstitial ad is either Null or NOT Ready.");
            return false;
        }
        try {
            interstitial.show();
        } catch (Exception e) {
            Logger.debug("TAG_ChartBoostFullAd", "showInterstitial ERROR " + e.getMessage());
        }
        return true;
    }


    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_cb";
    }

    /**
     * ready short-circuits, so an ad on screen counts as ready. Otherwise the ad must be cached,
     * unexpired and within the transaction timeout.
     */
    @Override
    public boolean isReadyToShow() {
        boolean isCached = interstitial != null && interstitial.isCached();
        if (ready) {
            return true;
        }
        return !isExpired() && isCached && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }


    private final InterstitialCallback interstitialCallback = new InterstitialCallback() {
        @Override
        public void onAdDismiss(@NotNull DismissEvent dismissEvent) {
            ready = false;
            if (listener != null) {
                listener.onAdDismissed();
            }
            listener = null;
            // loading is set before the reload, because the next onAdLoaded or start failure is
            // what clears it.
            loading = true;
            loadChartboost();
        }

        @Override
        public void onAdLoaded(@NotNull CacheEvent cacheEvent, @Nullable CacheError cacheError) {
            Logger.warn("TAG_ChartBoostFullAd", "load ad success");
            loading = false;
            retryCount = 0;
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(ChartboostFullAd.this);
            }
        }

        @Override
        public void onAdRequestedToShow(@NotNull ShowEvent showEvent) {
            trackShowInvoke();
        }

        @Override
        public void onAdShown(@NotNull ShowEvent showEvent, @Nullable ShowError showError) {
            // A show error is tracked with code ERROR_CODE_CHART_BOOST + 1 and a new load starts
            // at once; the listener is not told of the failure.
            if (showError != null) {
                Logger.error("TAG_ChartBoostFullAd", "show error: %s", showError.toString());
                trackShowError(ERROR_CODE_CHART_BOOST + 1, showError.toString());
                loading = true;
                loadChartboost();
            } else {
                Logger.warn("TAG_ChartBoostFullAd", "display ad");
                ready = true;
                if (listener != null) {
                    listener.onAdShown();
                }
                if (callback != null) {
                    callback.onAdRegistered(ChartboostFullAd.this);
                }
                trackShowSuccess();
            }
        }

        @Override
        public void onAdClicked(@NotNull ClickEvent clickEvent, @Nullable ClickError clickError) {
            // Click errors are tracked as show errors with code ERROR_CODE_CHART_BOOST + 2 and are
            // not passed to the listener.
            if (clickError != null) {
                Logger.error("TAG_ChartBoostFullAd", "click ad error: %s", clickError.toString());
                trackShowError(ERROR_CODE_CHART_BOOST + 2, clickError.toString());
            } else {
                Logger.warn("TAG_ChartBoostFullAd", "click ad");
                trackClick();
                if (listener != null) {
                    listener.onAdClicked();
                }
            }
        }

        @Override
        public void onImpressionRecorded(@NotNull ImpressionEvent impressionEvent) {
        }
    };

    /**
     * Returns without loading when there is no activity or an ad is on screen. Otherwise it
     * records an expired cache and starts a load.
     */
    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (getActivity() == null || ready) {
            return;
        }
        super.ensureMainHandler();

        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }

        loading = true;
        loadChartboost();
    }

}
