/*
 * Wraps one TaurusX app open ad unit. ensureMainHandler initializes the SDK through TaurusXAgent
 * and, on success, creates a fresh TaurusXAppOpenAds, attaches adListener and loads. hasCachedAd
 * shows the ad once the SDK reports it ready, and adListener turns SDK events into tracking,
 * listener and callback calls. The ready flag is set when the ad opens and cleared on close, on
 * leaving the application or on open failure; no load starts while it is set.
 */
package app.ad.open;

import app.util.Logger;

import android.content.Context;

import com.taurusx.tax.api.OnTaurusXAppOpenAdListener;
import com.taurusx.tax.api.TaurusXAppOpenAds;

import ad.BaseAd;

import ads.agent.TaurusXAgent;

import co.mellevel.lib.ad.AdConfigManager;

public class TaurusXOpenAd extends BaseAd {

    /**
     * Replaced by a new instance on every load; events from an earlier instance would still reach
     * the same adListener.
     */
    private TaurusXAppOpenAds taurusXAds;

    private final OnTaurusXAppOpenAdListener adListener = new OnTaurusXAppOpenAdListener() {
        @Override
        public void onAppOpenAdsLoaded() {
            Logger.debug("TaurusXOpenAd", "onAppOpenAdsLoaded");
            loading = false;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(TaurusXOpenAd.this);
            }
        }

        @Override
        public void onAppOpenAdsOpenFailed(String s) {
            // The failure is reported through onError and onAdUnregistered, the signals a failed
            // load gives; no show error is tracked and no reload is requested.
            Logger.debug("TaurusXOpenAd", "onAppOpenAdsOpenFailed: %s", s);
            loading = false;
            ready = false;
            if (listener != null) {
                listener.onError();
            }
            if (callback != null) {
                callback.onAdUnregistered(TaurusXOpenAd.this);
            }
        }

        @Override
        public void onAppOpenAdsOpened() {
            Logger.debug("TaurusXOpenAd", "onAppOpenAdsOpened");
            ready = true;
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            trackShowSuccess();
            if (listener != null) {
                // Reported to the listener as onAdShown, not onAdImpression.
                listener.onAdShown();
            }
            if (callback != null) {
                callback.onAdRegistered(TaurusXOpenAd.this);
            }
        }

        @Override
        public void onAppOpenAdsClosed() {
            Logger.debug("TaurusXOpenAd", "onAppOpenAdsClosed");
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            ready = false;
            if (listener != null) {
                listener.onAdDismissed();
            }
            autoLoadAfterShow(TaurusXOpenAd.this);
            listener = null;
        }

        @Override
        public void onAppOpenAdsClicked() {
            Logger.debug("TaurusXOpenAd", "onAppOpenAdsClicked");
            // Only tracked; the listener is not told of clicks.
            trackClick();
        }

        @Override
        public void onAppOpenAdsLeftApplication() {
            Logger.debug("TaurusXOpenAd", "onAppOpenAdsLeftApplication");
            // Treated like a close: ready is cleared, a reload is requested and the listener is
            // detached.
            ready = false;
            if (listener != null) {
                listener.onLeftApplication();
            }
            autoLoadAfterShow(TaurusXOpenAd.this);
            listener = null;
        }
    };

    public TaurusXOpenAd(Context context, String adId) {
        this.context = context;
        adSource = adId;
        Logger.info("TaurusXOpenAd", "adId: %s", adId);
    }

    @Override
    public boolean hasCachedAd() {
        // Logged before the ready check, so calls that show nothing also leave a log line.
        Logger.debug("TaurusXOpenAd", "show adId: " + adSource);
        if (isReadyToShow()) {
            trackShowInvoke();
            taurusXAds.show();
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
        return "open_taurusx";
    }

    @Override
    public boolean isReadyToShow() {
        // There is no ready shortcut: showing needs an instance that the SDK itself reports as
        // ready.
        return !isExpired() && taurusXAds != null && taurusXAds.isReady() && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (!ready) {
            if (isExpired()) {
                trackCacheExpired();
                setSourceTag("auto_load_after_expired");
            }
            // loading is set before TaurusXAgent.init and cleared again if it fails, because no
            // load starts in that case.
            loading = true;
            Logger.info("TaurusXOpenAd", "load ,%s ", this.toString());
            if (TaurusXAgent.init(context)) {
                // Each load builds a new instance, dropping the reference to the previous one.
                taurusXAds = new TaurusXAppOpenAds(context);
                taurusXAds.setAdUnitId(adSource);
                taurusXAds.setListener(adListener);
                taurusXAds.loadAd();
                trackLoadStart();
            } else {
                loading = false;
            }
        }
    }
}
