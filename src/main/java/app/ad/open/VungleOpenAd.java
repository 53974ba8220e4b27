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

/**
 * Wraps a Vungle interstitial used as an app-open ad. ready is true from impression until the ad
 * ends or fails to play.
 */
public class VungleOpenAd extends BaseAd {

    private InterstitialAd interstitialAd;

    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        // Failures to play are handled at most once per 1000 ms; repeats within that window are
        // ignored entirely.
        private long lastEventTime = 0L;

        @Override
        public void onAdStart(ad.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdStart: %s", baseAd);
        }

        @Override
        public void onAdImpression(ad.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdImpression: %s", baseAd);
            if (listener != null) {
                listener.onAdShown();
            }
            ready = true;
            trackShowSuccess();
        }

        @Override
        public void onAdEnd(ad.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdEnd: %s", baseAd);
            ready = false;
            onAutoLoadAfterShow(VungleOpenAd.this);
            interstitialAd = null;
            if (listener != null) {
                listener.onAdShown();
                listener = null;
            }
        }

        @Override
        public void onAdClick(ad.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdClick: %s", baseAd);
            trackClick();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdLeftApplication(ad.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdLeftApplication: %s", baseAd);
        }

        @Override
        public void onAdRewarded(ad.BaseAd baseAd) {
            Logger.debug("VungleOpenAd", "onAdRewarded: %s", baseAd);
        }

        @Override
        public void onAdLoaded(ad.BaseAd baseAd) {
            // Events from an ad other than the current interstitialAd are ignored, so a replaced
            // instance cannot report as loaded.
            if (baseAd == interstitialAd) {
                Logger.debug("VungleOpenAd", "onAdLoaded: %s", baseAd);
                loading = false;
                if (callback != null) {
                    callback.onAdUpdated(VungleOpenAd.this);
                }
            }
        }

        @Override
        public void onAdFailedToLoad(ad.BaseAd baseAd, VungleError vungleError) {
            Logger.error("VungleOpenAd", "onAdFailedToLoad: %s,[%s] %s ", baseAd, vungleError.getCode(), vungleError.getErrorMessage());
            loading = false;
            // interstitialAd is cleared before the identity check below, so that check compares
            // against null.
            interstitialAd = null;
            if (listener != null) {
                listener.onError();
            }

            if (callback != null) {
                callback.onAdUnregistered(VungleOpenAd.this);
            }
            if (baseAd == interstitialAd) {
                trackLoadFail(String.valueOf(vungleError.getCode()));
            }
        }

        @Override
        public void onAdFailedToPlay(ad.BaseAd baseAd, VungleError vungleError) {
            long now = System.currentTimeMillis();
            if (now - lastEventTime >= 1000) {
                lastEventTime = now;
                Logger.error("VungleOpenAd", "onAdFailedToPlay: %s,[%s] %s ", baseAd, vungleError.getCode(), vungleError.getErrorMessage());

                ready = false;
                if (baseAd == interstitialAd) {
                    interstitialAd = null;
                    trackShowError(vungleError.getCode(), vungleError.getErrorMessage());
                    onAutoLoadAfterShowError(VungleOpenAd.this);
                    if (listener != null) {
                        listener.onAdFailed(VungleOpenAd.this, vungleError.getErrorMessage());
                        listener = null;
                    }
                }
            }
        }
    };

    private void initVungle() {
        // loading is set before SDK init; an empty adSource or an init error clears it without
        // loading.
        loading = true;
        VungleAgent vungleAgent = VungleAgent.getInstance();
        vungleAgent.init(context, new InitializationListener() {
            @Override
            public void onSuccess() {
                Logger.debug("VungleOpenAd", "onSuccess:");
                if (TextUtils.isEmpty(adSource)) {
                    loading = false;
                    return;
                }
                Logger.debug("VungleOpenAd", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                interstitialAd = new InterstitialAd(context, adSource, new AdConfig());
                interstitialAd.setAdListener(adListener);
                // Loads without bid payload.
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
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Unlike isReadyToShow, this ignores ready and expiry and checks only canPlayAd.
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
            loading = false;
        }
    }
}
