/*
 * Loads a Vungle banner for the placement in adSource and forwards its events to the listener and
 * the tracking methods inherited from BaseAd. ensureMainHandler marks a load as started,
 * initializes the SDK through VungleAgent and, on success, builds a VungleBannerView, attaches
 * adListener and loads it. adListener sets canShow and loading on load success or failure, treats
 * onAdStart as a successful show and reports clicks. destroyBanner finishes the view, detaches the
 * listener and drops the reference.
 */
package ads.banner;

import android.content.Context;
import android.view.View;

import ad.BaseAd;
import ads.agent.VungleAgent;
import com.vungle.ads.BannerAdListener;
import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAdSize;
import com.vungle.ads.VungleBannerView;
import com.vungle.ads.VungleError;
import app.util.Logger;

public class VungleBannerAd extends BaseAd {
    private VungleBannerView vungleBannerView;

    public VungleBannerAd(Context context, String placementName) {
        this.context = context;
        this.adSource = placementName;
    }

    /**
     * The empty callbacks (end, left application, failed to play, impression) leave flags and
     * tracking untouched.
     */
    private final BannerAdListener adListener = new BannerAdListener() {
        @Override
        public void onAdEnd(com.vungle.ads.BaseAd baseAd) {

        }

        @Override
        public void onAdClicked(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleBannerAd", "click ad, %s", describe());
            if (listener != null) {
                listener.onAdClicked();
            }
            trackClick();
        }

        @Override
        public void onAdLeftApplication(com.vungle.ads.BaseAd baseAd) {

        }

        @Override
        public void onAdFailedToPlay(com.vungle.ads.BaseAd vungleBanner, VungleError vungleError) {

        }

        @Override
        public void onAdStart(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleBannerAd", "show ad, %s", describe());
            trackShowSuccess();
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onAdImpression(com.vungle.ads.BaseAd baseAd) {

        }

        @Override
        public void onAdLoaded(com.vungle.ads.BaseAd baseAd) {
            Logger.debug("VungleBannerAd", "load ad success,  %s", describe());
            canShow = true;
            loading = false;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdFailedToLoad(com.vungle.ads.BaseAd baseAd, VungleError vungleError) {
            // The failure text is code, comma, description; for example code 10 with description
            // "timeout" gives "10, timeout".
            String error = String.valueOf(vungleError.getCode());
            error += ", " + vungleError.getDescription();
            Logger.debug("VungleBannerAd", "load ad error ad %s, error:  %s", describe(), error);
            canShow = false;
            loading = false;
            trackLoadFail(error);
            if (listener != null) {
                listener.onError();
            }
        }
    };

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
        return "banner_vungle";
    }

    /**
     * After this call getBannerView returns null; canShow and loading are not reset.
     */
    public void destroyBanner() {
        if (vungleBannerView != null) {
            vungleBannerView.finishAd();
            vungleBannerView.setAdListener(null);
            vungleBannerView = null;
        }
    }

    public View getBannerView() {
        return vungleBannerView;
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
        Logger.debug("VungleBannerAd", "load ad,  %s", describe());
        // Load start is recorded before SDK init, so an init failure still produces a matching
        // start and fail pair.
        trackLoadStart();
        canShow = false;
        loading = true;
        VungleAgent.getInstance().init(context, new InitializationListener() {
            @Override
            public void onSuccess() {
                // isClosed() is the custom-size flag: it asks for the medium rectangle.
                vungleBannerView = new VungleBannerView(getActivity(), adSource, isClosed() ? VungleAdSize.MREC : VungleAdSize.BANNER);
                vungleBannerView.setAdListener(adListener);
                vungleBannerView.load(null);
            }

            @Override
            public void onError(VungleError vungleError) {
                // Only loading needs clearing here; canShow was already set to false before init
                // began.
                loading = false;
                trackLoadFail(vungleError.getCode() + ", " + vungleError.getDescription());
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }
}
