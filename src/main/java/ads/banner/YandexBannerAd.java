/*
 * Loads a Yandex banner into a fixed-size BannerAdView and reports its events to the listener and
 * BaseAd tracking. ensureMainHandler reads a custom width and height from AdCache, fills zero
 * values from the screen width and a 300:250 or 320:50 aspect ratio, creates the view once, then
 * initializes through YandexAgent and calls loadBannerAd in the callback. eventListener updates
 * the loaded and loading flags, and isReadyToShow reports loaded rather than canShow.
 * destroyBanner releases the view and resets both flags, so the next load builds a new view.
 */
package ads.banner;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.util.DisplayMetrics;

import ad.BaseAd;
import ads.agent.YandexAgent;
import app.ads.AdCache;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import app.util.Logger;

public class YandexBannerAd extends BaseAd {
    /**
     * Built once in the constructor and reused for every load.
     */
    private final AdRequest adRequest;

    /**
     * Ready state for this class; set by eventListener and cleared by destroyBanner.
     */
    private boolean loaded;
    private BannerAdView bannerAdView;

    public YandexBannerAd(Context context, String placementName) {
        this.context = context;
        this.adSource = placementName;
        this.adRequest = new AdRequest.Builder().build();
    }

    private final BannerAdEventListener eventListener = new BannerAdEventListener() {
        @Override
        public void onAdLoaded() {
            Logger.warn("YandexBannerAd", "load ad success,  %s", describe());
            loaded = true;
            loading = false;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(AdRequestError adRequestError) {
            Logger.warn("YandexBannerAd", "load ad error ad %s, error:  %s,  %s", describe(), adRequestError.getCode(), adRequestError.getDescription());
            loaded = false;
            loading = false;
            trackLoadFail(String.valueOf(adRequestError.getCode()));
            if (listener != null) {
                listener.onError();
            }
        }

        @Override
        public void onAdClicked() {
            Logger.warn("YandexBannerAd", "click ad, %s", describe());
            if (listener != null) {
                listener.onAdClicked();
            }
            trackClick();
        }

        @Override
        public void onLeftApplication() {

        }

        @Override
        public void onReturnedToApplication() {

        }

        // The impression is reported to the listener as onAdImpression and counted as a successful
        // show.
        @Override
        public void onImpression(ImpressionData impressionData) {
            Logger.warn("YandexBannerAd", "show ad,  %s", describe());
            if (listener != null) {
                listener.onAdImpression();
            }
            trackShowSuccess();
        }
    };

    private void loadBannerAd() {
        // bannerAdView is null when destroyBanner ran after ensureMainHandler but before init
        // finished; then nothing is loaded.
        if (bannerAdView == null) {
            return;
        }
        bannerAdView.setBannerAdEventListener(eventListener);
        bannerAdView.loadAd(adRequest);
        trackLoadStart();
    }

    @Override
    public boolean hasCachedAd() {
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "banner_yandex";
    }

    @Override
    public boolean isReadyToShow() {
        return loaded;
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // Only an ongoing load blocks here; there is no activity check, because the view is built
        // from context.
        if (loading) {
            return;
        }
        loading = true;
        Logger.warn("YandexBannerAd", "load ad,  %s", describe());
        // Custom dimensions are looked up in AdCache by placement name.
        final int customWidth = AdCache.getCustomWidth(context, getPlacementName());
        final int customHeight = AdCache.getCustomHeight(context, getPlacementName());
        // When isClosed() is true both custom dimensions must be positive; otherwise loading is
        // cleared and the call returns without tracking a failure.
        if (isClosed()) {
            if (customHeight <= 0 || customWidth <= 0) {
                Logger.error("YandexBannerAd", "can not preload custom size");
                loading = false;
                return;
            }
        }
        // The size is fixed only when the view is created, so later changes to the custom size
        // apply only after destroyBanner.
        if (bannerAdView == null) {
            bannerAdView = new BannerAdView(context);
            bannerAdView.setId(R.id.yandexBannerRootView);
            int width = customWidth;
            // A zero width becomes the screen width in dp: for example 1080 px at density 2.75
            // gives 392.
            if (width == 0) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                width = (int) (displayMetrics.widthPixels / displayMetrics.density);
            }
            int height = customHeight;
            // A zero height follows the aspect ratio with integer division: width 392 gives
            // 392*250/300 = 326 when isClosed() is true, otherwise 392*50/320 = 61.
            if (height == 0) {
                if (isClosed()) {
                    height = width * 250 / 300;
                } else {
                    height = width * 50 / 320;
                }
            }
            BannerAdSize bannerAdSize = BannerAdSize.fixedSize(context, width, height);
            bannerAdView.setAdSize(bannerAdSize);
            bannerAdView.setAdUnitId(adSource);
        }
        final YandexBannerAd banner = this;
        // Loading is deferred until YandexAgent finishes initializing, and the callback runs
        // loadBannerAd on this object.
        YandexAgent.initialize(context, () -> banner.loadBannerAd());
    }

    /**
     * Resets both flags as well, so a following ensureMainHandler starts a fresh load with a newly
     * built view.
     */
    public void destroyBanner() {
        if (bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
        loaded = false;
        loading = false;
    }

    /**
     * Null before the first ensureMainHandler call and after destroyBanner.
     */
    public BannerAdView getBannerAdView() {
        return bannerAdView;
    }
}
