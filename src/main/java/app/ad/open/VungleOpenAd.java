/*
 * Uses a Vungle interstitial as an app open ad. ensureMainHandler calls initVungle, which
 * initializes the SDK through VungleAgent and, on success, creates and loads an InterstitialAd for
 * adSource. adListener checks that an event's ad matches the current interstitialAd before
 * reporting a load, tracking a load failure or handling a play failure. After the ad ends or fails
 * to play, the listener drops it and requests the next load. The ready flag is set on impression,
 * cleared on end or play failure, and blocks new loads while set.
 */
package app.ad.open;

import app.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.vungle.ads.AdConfig;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.InterstitialAd;
import com.vungle.ads.InterstitialAdListener;
import com.vungle.ads.VungleError;

import ad.BaseAd;

import ads.agent.VungleAgent;

public class VungleOpenAd extends BaseAd {

    /**
     * Null until initialization succeeds; cleared after the ad ends or fails to load, and on a
     * play failure of this ad.
     */
    private InterstitialAd interstitialAd;

    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        // Time of the last handled play failure; it starts at 0, so the first failure passes the
        // one-second check.
        private long lastEventTime = 0L;

        @Override
        public void onAdStart(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdStart: %s", baseAd);
        }

        @Override
        public void onAdImpression(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdImpression: %s", baseAd);
            if (listener != null) {
                listener.onAdImpression();
            }
            // Set after the listener hears the impression; it makes isReadyToShow return true
            // while the ad plays.
            ready = true;
            trackShowSuccess();
        }

        @Override
        public void onAdEnd(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdEnd: %s", baseAd);
            ready = false;
            // The reload is requested before interstitialAd is cleared, and the listener hears the
            // dismissal last.
            autoLoadAfterShow(VungleOpenAd.this);
            interstitialAd = null;
            if (listener != null) {
                listener.onAdDismissed();
                listener = null;
            }
        }

        @Override
        public void onAdClicked(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdClick: %s", baseAd);
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdLeftApplication(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdLeftApplication: %s", baseAd);
        }

        public void onAdRewarded(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdRewarded: %s", baseAd);
        }

        @Override
        public void onAdLoaded(com.vungle.ads.BaseAd baseAd) {
            // A load result for an instance no longer stored, such as one replaced by a later
            // initVungle, is ignored.
            if (baseAd == interstitialAd) {
                Logger.debug("VungleOpenAd", "onAdLoaded: %s", baseAd);
                trackLoaded();
                loading = false;
                if (listener != null) {
                    listener.onAdLoaded();
                }
                if (callback != null) {
                    callback.onAdUpdated(VungleOpenAd.this);
                }
            }
        }

        @Override
        public void onAdFailedToLoad(com.vungle.ads.BaseAd baseAd, VungleError vungleError) {
            Logger.error("VungleOpenAd", "onAdFailedToLoad: %s,[%s] %s ", baseAd, vungleError.getCode(), vungleError.getErrorMessage());
            loading = false;
            // The listener and callback hear every failure, but only the current ad's failure is
            // tracked; interstitialAd is cleared either way.
            if (listener != null) {
                listener.onError();
            }

            if (callback != null) {
                callback.onAdUnregistered(VungleOpenAd.this);
            }
            if (baseAd == interstitialAd) {
                trackLoadFail(String.valueOf(vungleError.getCode()));
            }
            interstitialAd = null;
        }

        @Override
        public void onAdFailedToPlay(com.vungle.ads.BaseAd baseAd, VungleError vungleError) {
            long now = System.currentTimeMillis();
            // Failures within one second of the last handled one are dropped: after one handled at
            // 5000 ms, one at 5400 ms is ignored and one at 6000 ms passes, since 6000 − 5000 =
            // 1000.
            if (now - lastEventTime >= 1000) {
                lastEventTime = now;
                Logger.error("VungleOpenAd", "onAdFailedToPlay: %s,[%s] %s ", baseAd, vungleError.getCode(), vungleError.getErrorMessage());

                // ready is cleared for any handled failure, but the ad is dropped, tracked and
                // reloaded only when it is the current one.
                ready = false;
                if (baseAd == interstitialAd) {
                    interstitialAd = null;
                    trackShowError(vungleError.getCode(), vungleError.getErrorMessage());
                    autoLoadAfterShowError(VungleOpenAd.this);
                    if (listener != null) {
                        listener.onAdFailed(VungleOpenAd.this, vungleError.getErrorMessage());
                        listener = null;
                    }
                }
            }
        }
    };

    private void initVungle() {
        // Set before init because the load begins in the success callback; the empty-id and error
        // paths below clear it.
        loading = true;
        VungleAgent vungleAgent = VungleAgent.getInstance();
        vungleAgent.init(context, new InitializationListener() {
            @Override
            public void onSuccess() {
                Logger.debug("VungleOpenAd", "onSuccess:");
                // With an empty id no ad is created and loading is cleared, leaving neither a load
                // in progress nor a stored ad.
                if (TextUtils.isEmpty(adSource)) {
                    loading = false;
                    return;
                }
                Logger.debug("VungleOpenAd", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                // Each successful initialization creates a new InterstitialAd, so later events for
                // the earlier one fail the identity checks in adListener.
                interstitialAd = new InterstitialAd(context, adSource, new AdConfig());
                interstitialAd.setAdListener(adListener);
                interstitialAd.load(null);
                trackLoadStart();
            }

            @Override
            public void onError(VungleError vungleError) {
                loading = false;
                Logger.error("VungleOpenAd", "vungle init error:" + vungleError);
            }
        });
    }

    public VungleOpenAd(Context context, String adId) {
        this.context = context;
        adSource = adId;
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        // Initialization immediately starts the first load.
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Plays with the stored context, which is the context the constructor received.
        if (interstitialAd != null && interstitialAd.canPlayAd()) {
            trackShowInvoke();
            interstitialAd.play(context);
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
        return "open_vungle";
    }

    @Override
    public boolean isReadyToShow() {
        // ready short-circuits the check, so an ad already playing counts as ready; otherwise the
        // ad must be playable and neither expired nor timed out.
        if (ready) {
            return true;
        }

        if (!isExpired() && interstitialAd != null && interstitialAd.canPlayAd() && !isTransactionTimedOut()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // No new load is started while an ad is marked ready.
        if (ready) {
            return;
        }
        try {
            if (isExpired()) {
                trackCacheExpired();
                setSourceTag("auto_load_after_expired");
            }
            initVungle();
        } catch (Throwable e) {
            // initVungle sets loading before calling the SDK, so without this reset an exception
            // thrown during setup would leave it set.
            loading = false;
        }
    }
}
