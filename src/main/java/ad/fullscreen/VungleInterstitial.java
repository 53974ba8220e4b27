/*
 * Wraps a Vungle interstitial for one placement id. ensureMainHandler initializes the SDK through
 * VungleAgent, and once that succeeds it creates and loads a new InterstitialAd whose events all
 * flow into adListener. hasCachedAd plays the ad when the SDK reports it playable. adListener's
 * callbacks update the inherited loading and ready flags, notify listener and callback, and
 * trigger reloads after a show ends or fails. Load failures with codes 6 or 2 retry at once up to
 * loadRetryCount; other codes record a timestamp under adId/code in AdCache.
 */
package ad.fullscreen;

import android.content.Context;

import com.vungle.ads.AdConfig;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleError;

import ad.BaseAd;
import ads.agent.VungleAgent;
import app.ads.AdCache;
import app.util.Logger;
import co.mellevel.lib.ad.AdConfigManager;

public class VungleInterstitial extends BaseAd {
    /**
     * Created fresh on each successful SDK init, so the ad from an earlier load is replaced rather
     * than reused.
     */
    private InterstitialAd ad;
    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        // Time of the last handled onAdEnd. Starting at 0 lets the first end through.
        private long lastTime = 0L;

        @Override
        public void onAdLoaded(com.vungle.ads.BaseAd baseAd) {
            Logger.warn("ad-VungleFull", "load %s ad success, id: %s, placement: %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackLoaded();
            // The ad object was already set in initSdk, so success only clears loading and
            // notifies.
            loading = false;

            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(VungleInterstitial.this);
            }
        }

        @Override
        public void onAdFailedToLoad(com.vungle.ads.BaseAd baseAd, VungleError vungleError) {
            loading = false;
            Logger.warn("ad-VungleFull", "load %s ad error_code: %s, error_msg: %s, placement: %s", getFormatPlatform(), vungleError.getCode(), vungleError.getErrorMessage(), getPlacementName());
            // The failed ad is dropped, so isReadyToShow and hasCachedAd see nothing to play.
            ad = null;
            if (listener != null) {
                listener.onError();
            }
            if (callback != null) {
                callback.onAdUnregistered(VungleInterstitial.this);
            }
            trackLoadFail("ecode_" + vungleError.getCode());
            // With retryCount 0 and loadRetryCount 1, a code 6 failure retries once and raises the
            // count to 1. A second such failure finds 1 < 1 false and stops.
            if (vungleError.getCode() != 6 && vungleError.getCode() != 2) {
                AdCache.putLong(context, getAdId() + "/" + vungleError.getCode(), System.currentTimeMillis());
            } else {
                if (retryCount < loadRetryCount) {
                    retryCount++;
                    ensureMainHandler();
                }
            }
        }

        @Override
        public void onAdStart(com.vungle.ads.BaseAd baseAd) {
            trackShowSuccess();
            // ready stays true from play start until onAdEnd or onAdFailedToPlay, which keeps
            // ensureMainHandler from reloading meanwhile.
            ready = true;
            if (listener != null) {
                listener.onAdShown();
            }

            if (callback != null) {
                callback.onAdRegistered(VungleInterstitial.this);
            }
            Logger.warn("ad-VungleFull", "display %s ad, id: %s, placement: %s", getFormatPlatform(), getAdId(), getPlacementName());

        }

        @Override
        public void onAdEnd(com.vungle.ads.BaseAd baseAd) {
            // ignore repeated end callbacks within a short interval
            if (System.currentTimeMillis() - lastTime < 3000) {
                // For example, an end at time t is handled, and a second end at t+1500 ms is
                // ignored because 1500 < 3000. So the dismissal, auto-load and listener clearing
                // run once per show.
                return;
            }
            Logger.warn("ad-VungleFull", "close %s ad, id: %s, placement: %s", getFormatPlatform(), getAdId(), getPlacementName());
            ready = false;
            ad = null;
            // Updated only for a handled end, so the 3000 ms window counts from the last accepted
            // end.
            lastTime = System.currentTimeMillis();
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            if (listener != null) {
                listener.onAdDismissed();
            }
            autoLoadAfterShow(VungleInterstitial.this);
            listener = null;
        }

        @Override
        public void onAdFailedToPlay(com.vungle.ads.BaseAd baseAd, VungleError vungleError) {
            Logger.debug("ad-VungleFull", "show error onAdFailedToPlay msg: %s, ad: %s", vungleError.getErrorMessage(), VungleInterstitial.this.toString());
            trackShowError(vungleError.getCode(), vungleError.getErrorMessage());
            // A playback failure resets the same state as a normal end but notifies onAdFailed.
            // listener is cleared only when one was set.
            ready = false;
            ad = null;
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            autoLoadAfterShowError(VungleInterstitial.this);
            if (listener != null) {
                listener.onAdFailed(VungleInterstitial.this, vungleError.getErrorMessage());
                listener = null;
            }
        }

        @Override
        public void onAdClicked(com.vungle.ads.BaseAd baseAd) {
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
            Logger.info("ad-VungleFull", "click %s ad, id: %s, placement: %s", getFormatPlatform(), getAdId(), getPlacementName());

        }

        @Override
        public void onAdLeftApplication(com.vungle.ads.BaseAd baseAd) {
            Logger.info("ad-VungleFull", "onAdLeftApplication %s ad, id: %s, placement: %s", getFormatPlatform(), getAdId(), getPlacementName());
        }

        @Override
        public void onAdImpression(com.vungle.ads.BaseAd baseAd) {
            Logger.info("ad-VungleFull", "%s ad, onAdImpression, id: %s, placement: %s", getFormatPlatform(), getAdId(), getPlacementName());
        }
    };

    public VungleInterstitial(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    /**
     * Sets loading before the asynchronous init, so isLoadingAd is true for the whole init and
     * load span. An init error ends it without a retry.
     */
    private void initSdk() {
        loading = true;
        VungleAgent.getInstance().init(context, new InitializationListener() {
            @Override
            public void onSuccess() {
                AdConfig config = new AdConfig();
                ad = new InterstitialAd(context, adSource, config);
                ad.setAdListener(adListener);
                // Starts the load; its outcome arrives in adListener's onAdLoaded or
                // onAdFailedToLoad.
                ad.load(null);
                trackLoadStart();
            }

            @Override
            public void onError(VungleError vungleError) {
                Logger.warn("ad-VungleFull", "initSdk failed, ad: %s", getFormatPlatform());
                loading = false;
            }
        });
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        // Calls ensureMainHandler unconditionally; the ready check happens inside it.
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Plays only when the SDK's canPlayAd agrees, using the stored context rather than an
        // activity. With no try block here, exceptions from play propagate to the caller.
        if (ad != null && ad.canPlayAd()) {
            trackShowInvoke();
            AdConfigManager.getInstance(context).setFinishOnStop(true);
            ad.play(context);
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
        return "full_vungle";
    }

    @Override
    public boolean isReadyToShow() {
        if (ready) {
            return true;
        }
        // canPlayAd is also required here, so an ad the SDK no longer considers playable is not
        // ready even though loaded.
        return !isExpired() && ad != null && ad.canPlayAd() && !isTransactionTimedOut();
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
                initSdk();
            } catch (Throwable t) {
                // Any failure while starting the init resets loading, so isLoadingAd does not
                // report a load that never began.
                loading = false;
            }
        }
    }

}
