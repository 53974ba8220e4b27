/*
 * Wraps one Ad Manager banner view for the BaseAd reporting flow. ensureMainHandler builds the
 * AdManagerAdView once and requests an ad. The view is sized from the placement's custom
 * dimensions, the wide flag or an adaptive size. The nested listener updates the loaded flag,
 * forwards events to the inherited listener and retries some failures. Paid events record revenue
 * on the base ad, and every SDK impression callback counts as a show.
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
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

public class AdxBannerAd extends BaseAd {

    /**
     * The first load builds this view, and it is reused until destroy() nulls it. Size changes
     * from setWide therefore apply only after destroy.
     */
    private AdManagerAdView adView;
    /**
     * Only onAdLoaded sets this. Each load start, each failure and destroy clear it.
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
            Logger.warn("ad-adxBanner", "onPaidEvent:  %s ad, id: %s ,placement: %s, CurrencyCode: %s ,ValueMicros: %s, PrecisionType: %s",
                    getFormatPlatform(), getAdId(), getPlacementName(), currency, valueMicros, precision);
            // Micros convert to units, so 250,000 micros gives 0.25. A null AdValue leaves an
            // empty currency and zero, and only a positive value tracks a reshow.
            setEcmPrice(valueMicros / 1000000d);
            setCurrencyCode(currency);
            setPrecisionType(precision);

            if (valueMicros > 0) {
                trackReshowSuccess();
            }
        }
    };

    public AdxBannerAd(Context context, String adId) {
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
        return "banner_adx";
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
        // Asks the view, so this is false before the first load and after destroy.
        return adView != null && adView.isLoading();
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // Any throwable while reading sizes, building the view or requesting is swallowed.
        try {
            if (!isLoadingAd()) {
                loaded = false;
                Logger.warn("ad-adxBanner", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());

                int customWidth = AdCache.getCustomWidth(context, getPlacementName());
                int customHeight = AdCache.getCustomHeight(context, getPlacementName());
                // With isClosed() true, both custom dimensions must be positive, or the load stops
                // before a view exists.
                if (isClosed() && (customHeight <= 0 || customWidth <= 0)) {
                    Logger.error("ad-adxBanner", "can not preload custom size");
                    return;
                }

                if (adView == null) {
                    adView = new AdManagerAdView(context);
                    adView.setId(R.id.adxBannerRootView);
                    // A width of 0 means the default width. A positive custom height wins. Wide
                    // gives (int)(width*0.5625), so 320 gives 180. Otherwise the anchored adaptive
                    // size for the current orientation is used.
                    int adWidth = customWidth == 0 ? AdClickHandler.getDefaultWidth(context) : customWidth;
                    AdSize adSize;
                    if (customHeight > 0) {
                        adSize = new AdSize(adWidth, customHeight);
                    } else if (isWide()) {
                        adSize = new AdSize(adWidth, (int) (adWidth * 0.5625F));
                    } else {
                        adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
                    }
                    // A single size is passed here.
                    adView.setAdSizes(adSize);
                    adView.setAdUnitId(adSource);
                    adView.setAdListener(new AdxListener());
                    adView.setOnPaidEventListener(paidListener);
                }
                // Each call sends a fresh request through the same view and then tracks a load
                // start.
                AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();
                adView.loadAd(adRequest);
                trackLoadStart();
            }
        } catch (Throwable ignore) {

        }
    }

    /**
     * Only makes the view visible; nothing happens while the view is null.
     */
    public void showView() {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
        }
    }

    public void setWide(boolean wide) {
        this.wide = wide;
    }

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

    private class AdxListener extends AdListener {

        @Override
        public void onAdClicked() {
            trackClick();
            Logger.warn("ad-adxBanner", "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError errorCode) {
            int errorType = errorCode.getCode();
            Logger.warn("ad-adxBanner", "load %s ad error %d, id %s, placement %s", getFormatPlatform(), errorType, getAdId(), getPlacementName());
            loaded = false;
            try {
                if (listener != null) {
                    listener.onError();
                }
                trackLoadFail(String.valueOf(errorType));
                // Codes 1 and 2 retry through ensureMainHandler while retryCount is under
                // loadRetryCount. With loadRetryCount 2, two such failures retry and the third
                // stops. onAdLoaded resets the count.
                if ((errorType == 2 || errorType == 1) && retryCount < loadRetryCount) {
                    retryCount++;
                    ensureMainHandler();
                }
            } catch (OutOfMemoryError e) {
                // An OutOfMemoryError from callbacks or the retry destroys all ads via AdManager2.
                AdManager2.destroyAll();
            }
        }

        @Override
        public void onAdImpression() {
            // Counted on every callback, whatever the view's visibility.
            Logger.warn("ad-adxBanner", "show %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            trackShowSuccess();
            if (listener != null) {
                listener.onAdImpression();
            }
        }

        @Override
        public void onAdLoaded() {
            Logger.warn("ad-adxBanner", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            loaded = true;
            trackLoaded();
            retryCount = 0;
            if (listener != null) {
                listener.onAdLoaded();
            }
        }
    }
}
