/*
 * Wraps one Google Mobile Ads banner view for the shared BaseAd reporting flow. ensureMainHandler
 * builds the AdView once and then requests an ad. The view is sized from the placement's custom
 * dimensions, the wide flag or an adaptive size. The nested listener flips the loaded flag,
 * forwards events to the inherited listener and retries some failures. Paid events store revenue
 * on the base ad. Impressions can be counted by showManually or by the SDK callback, and a
 * timestamp stops both from counting within three seconds.
 */
package ads.banner;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.view.View;

import ad.BaseAd;

import app.ads.AdCache;
import app.ads.AdClickHandler;
import app.util.Logger;

import co.mellevel.lib.ad.AdManager2;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

public class AdmobBannerAd extends BaseAd {

    /**
     * The first load creates this view and later loads reuse it. Its size and unit id stay fixed
     * until destroy() clears it, so setWide only takes effect after destroy.
     */
    private AdView adView;
    /**
     * Only onAdLoaded sets this. It is cleared at the start of each load, on failure and on
     * destroy, and isReadyToShow reads it.
     */
    private boolean loaded = false;
    private boolean wide = false;
    private final OnPaidEventListener paidListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            String currency = "";
            long valueMicros = 0;
            int precision = 0;
            if (adValue != null) {
                currency = adValue.getCurrencyCode();
                valueMicros = adValue.getValueMicros();
                precision = adValue.getPrecisionType();
            }
            Logger.warn("AdmobBannerAd", "onPaidEvent:  %s ad, id: %s ,placement: %s, CurrencyCode: %s ,ValueMicros: %s, PrecisionType: %s",
                    getFormatPlatform(), getAdId(), getPlacementName(), currency, valueMicros, precision);
            // Revenue arrives in micros, so 1,500,000 micros becomes an ecm price of 1.5 in the
            // reported currency. A null AdValue records an empty currency and zero.
            setEcmPrice(valueMicros / 1000000d);
            setCurrencyCode(currency);
            setPrecisionType(precision);

            // Only paid events with a positive value are tracked as a reshow success.
            if (valueMicros > 0) {
                trackReshowSuccess();
            }
        }
    };

    /**
     * 上次手动埋点时间戳
     */
    private long lastManualShowTime = 0;

    public AdmobBannerAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    @Override
    public boolean hasCachedAd() {
        return false;
    }

    @Override
    public String getAdId() {
        return this.adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "banner_admob";
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        loaded = false;
    }

    public View getView() {
        return adView;
    }

    @Override
    public boolean isReadyToShow() {
        return loaded;
    }

    public boolean isWide() {
        return wide;
    }

    @Override
    public boolean isLoadingAd() {
        // The view itself is asked, so this is false before the first load and after destroy().
        return adView != null && adView.isLoading();
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // Any throwable from the size lookup, view setup or request is swallowed. If the loading
        // check passed, loaded has already been cleared.
        try {
            // A load already in flight is left alone, and the call then does only the base setup.
            if (!isLoadingAd()) {
                loaded = false;
                Logger.warn("AdmobBannerAd", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());

                int customWidth = AdCache.getCustomWidth(context, getPlacementName());
                int customHeight = AdCache.getCustomHeight(context, getPlacementName());
                // When isClosed() reports true, both custom dimensions must be positive. Otherwise
                // the method returns before any view is built.
                if (isClosed() && (customHeight <= 0 || customWidth <= 0)) {
                    Logger.error("AdmobBannerAd", "can not preload custom size");
                    return;
                }

                if (adView == null) {
                    adView = new AdView(context);
                    adView.setId(R.id.admobBannerRootView);
                    // A custom width of 0 falls back to the default width. A positive custom
                    // height is used as is. Wide uses (int)(width*0.5625), so 360 gives 202.
                    // Otherwise the SDK's anchored adaptive size for the current orientation is
                    // used.
                    int adWidth = customWidth == 0 ? AdClickHandler.getDefaultWidth(context) : customWidth;
                    AdSize adSize;
                    if (customHeight > 0) {
                        adSize = new AdSize(adWidth, customHeight);
                    } else if (isWide()) {
                        adSize = new AdSize(adWidth, (int) (adWidth * 0.5625F));
                    } else {
                        adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
                    }
                    adView.setAdSize(adSize);
                    adView.setAdUnitId(adSource);
                    adView.setAdListener(new AdmobListener());
                    adView.setOnPaidEventListener(paidListener);
                }
                // Each call sends a fresh request through the same view.
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                trackLoadStart();
            }
        } catch (Throwable ignore) {

        }
    }

    /**
     * Counts an impression directly and stamps lastManualShowTime. An SDK impression callback
     * arriving within 3000 ms is then skipped instead of counted twice.
     */
    public void showManually() {
        Logger.warn("AdmobBannerAd", "[manually]show %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
        lastManualShowTime = System.currentTimeMillis();
        trackShowSuccess();
        if (listener != null) {
            listener.onAdImpression();
        }
    }

    public void showView() {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    public void setWide(boolean wide) {
        this.wide = wide;
    }

    /**
     * pause and resume forward to the view's lifecycle. They do nothing before the first load or
     * after destroy.
     */
    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    private class AdmobListener extends AdListener {

        @Override
        public void onAdClicked() {
            Logger.warn("AdmobBannerAd", "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError errorCode) {
            int errorType = errorCode.getCode();
            Logger.warn("AdmobBannerAd", "load %s ad error %d, id %s, placement %s, bigType %b", getFormatPlatform(), errorType, getAdId(), getPlacementName(), wide);
            loaded = false;
            try {
                if (listener != null) {
                    listener.onError();
                }
                trackLoadFail(String.valueOf(errorType));
                // Only error codes 1 and 2 are retried, up to loadRetryCount times. The retry
                // reruns ensureMainHandler, which reuses the existing view, and onAdLoaded resets
                // retryCount to 0.
                if ((errorType == 2 || errorType == 1) && retryCount < loadRetryCount) {
                    retryCount++;
                    ensureMainHandler();
                }
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError from the listener, tracking or retry tears down all ads
                // through AdManager2.
                AdManager2.destroyAll();
            }
        }

        @Override
        public void onAdImpression() {
            // Example: a manual show at t means a callback at t+1200 ms is skipped. A callback at
            // t+3500 ms goes on to the visibility check.
            if (lastManualShowTime != 0 && (System.currentTimeMillis() - lastManualShowTime) < 3000) {
                Logger.verbose("AdmobBannerAd", "onAdImpression callback, but already stat manually just now, SKIP...");
                return;
            }
            // Impressions reported while the view is not on screen are ignored.
            if (adView.isShown()) {
                Logger.warn("AdmobBannerAd", "[callback]show %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                trackShowSuccess();
                if (listener != null) {
                    listener.onAdImpression();
                }
            } else {
                Logger.debug("AdmobBannerAd", "onAdImpression callback, but AdView is invisible, SKIP...");
            }

        }

        @Override
        public void onAdLoaded() {
            Logger.warn("AdmobBannerAd", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            loaded = true;
            trackLoaded();
            retryCount = 0;
            if (listener != null) {
                listener.onAdLoaded();
            }
        }
    }
}
