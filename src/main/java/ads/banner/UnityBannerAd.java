/*
 * Loads a Unity Ads banner for the placement held in adSource and reports load, show and click
 * events to the listener and the tracking methods inherited from BaseAd. ensureMainHandler starts
 * a load only when none is running and an activity exists. initAndLoadBanner then reads the game
 * id from app meta-data, initializes the SDK through UnityAgent and, once that completes, creates
 * and loads a BannerView. The listener2 callbacks set the canShow and loading flags that
 * isReadyToShow and isLoadingAd report, and on success keep the loaded view for getBannerView and
 * destroyBanner.
 */
package ads.banner;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import ad.BaseAd;
import ads.agent.UnityAgent;
import app.ads.AdClickHandler;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;
import app.util.Logger;

public class UnityBannerAd extends BaseAd {
    private BannerView bannerView;

    public UnityBannerAd(Context context, String placementName) {
        this.context = context;
        this.adSource = placementName;
    }

    private void initAndLoadBanner() {
        // The game id comes from the "unity_game_id" meta-data entry; TextUtils.isEmpty treats
        // both null and "" as empty, and that case fails the load before any flag changes.
        String gameId = AdClickHandler.getMetaData(context, "unity_game_id");
        if (TextUtils.isEmpty(gameId)) {
            Logger.error("UnityBannerAd", "unityLoad: meta-data>>GAME ID empty");
            trackLoadFail("Unity Ad Game id CANNOT be empty");
            return;
        }
        // Both flags are set before the asynchronous init, so another ensureMainHandler call
        // during init sees loading and returns early.
        canShow = false;
        loading = true;
        UnityAgent.getInstance().init(context, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                UnityBannerSize unityBannerSize;
                // 300x250 is requested when isLargeSize() is true, otherwise 320x50.
                if (isLargeSize()) {
                    unityBannerSize = new UnityBannerSize(300, 250);
                } else {
                    unityBannerSize = new UnityBannerSize(320, 50);
                }
                // listener2 is attached before load() so every result callback of this view
                // reaches this object.
                BannerView bannerView = new BannerView(getActivity(), adSource, unityBannerSize);
                bannerView.setListener(listener2);
                bannerView.load();
                trackLoadStart();
                loading = true;
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
                loading = false;
                Logger.error("UnityBannerAd", "onInitializationFailed: %s, msg: %s", unityAdsInitializationError.name(), s);
            }
        });
    }

    /**
     * A single listener instance serves every BannerView this object creates, and all outcomes
     * flow through it.
     */
    private final BannerView.IListener listener2 = new BannerView.IListener() {
        @Override
        public void onBannerFailedToLoad(BannerView bannerView, BannerErrorInfo bannerErrorInfo) {
            // When bannerErrorInfo is null the defaults "unknown" and 0 are kept; otherwise the
            // code is the ordinal of the error enum constant, so its first constant also yields 0.
            String errorMsg = "unknown";
            int errorCode = 0;
            if (bannerErrorInfo != null) {
                errorCode = bannerErrorInfo.errorCode.ordinal();
                errorMsg = bannerErrorInfo.errorMessage;
            }
            Logger.warn("UnityBannerAd", "load ad error , %s , error: %s, msg: %s , bigType: %s", describe(), errorCode, errorMsg, largeSize);
            canShow = false;
            loading = false;
            // Only the numeric code, as text, goes to load-fail tracking; the message is only
            // logged.
            trackLoadFail(String.valueOf(errorCode));
            if (listener != null) {
                listener.onError();
            }
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerView) {
            Logger.warn("UnityBannerAd", "onBannerLeftApplication , %s ", describe());
        }

        @Override
        public void onBannerClick(BannerView bannerView) {
            Logger.warn("UnityBannerAd", "click ad, %s", describe());
            if (listener != null) {
                listener.onAdClicked();
            }
            trackClick();
        }

        @Override
        public void onBannerShown(BannerView bannerView) {
            onAdShown();
        }

        @Override
        public void onBannerLoaded(BannerView bannerView) {
            Logger.warn("UnityBannerAd", "load ad success,  %s", describe());
            // The view is stored only on a successful load, so getBannerView returns null until
            // the first banner loads.
            UnityBannerAd.this.bannerView = bannerView;
            canShow = true;
            loading = false;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }
    };

    /**
     * Destroys the view but keeps the reference and leaves canShow and loading unchanged.
     */
    public void destroyBanner() {
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    public View getBannerView() {
        return bannerView;
    }

    private boolean largeSize = false;

    public boolean isLargeSize() {
        // True when largeSize was set or when isClosed() returns true, so either one selects the
        // 300x250 size.
        return largeSize || isClosed();
    }

    public void setLargeSize(boolean largeSize) {
        this.largeSize = largeSize;
    }

    /**
     * Called from onBannerShown; records the show and then notifies the listener.
     */
    public void onAdShown() {
        Logger.warn("UnityBannerAd", "show ad, %s", describe());
        trackShowSuccess();
        if (listener != null) {
            listener.onAdShown();
        }
    }

    @Override
    public boolean hasCachedAd() {
        // Loaded banners are never treated as cached.
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "banner_unity";
    }

    @Override
    public boolean isReadyToShow() {
        return canShow;
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // Returns without loading while a load is in progress or when no activity is available.
        if (loading || getActivity() == null) {
            return;
        }
        Logger.warn("UnityBannerAd", "load ad,  %s", describe());
        canShow = false;
        initAndLoadBanner();
    }
}
