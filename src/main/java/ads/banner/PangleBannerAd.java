/*
 * Loads one Pangle express banner and reports it through BaseAd. When the SDK is initialized,
 * loadAd sizes the slot and requests a banner. Otherwise it initializes the SDK, and the init
 * callback runs loadAd again, which now takes the request branch. A loaded ad is rendered, and
 * only onRenderSuccess stores the view and notifies the listener of the load. Load, render and
 * init failures clear the flags and report an error.
 */
package ads.banner;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.view.View;

import java.util.List;

import ad.BaseAd;

import app.ads.AdClickHandler;
import app.util.Logger;


import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

public class PangleBannerAd extends BaseAd {

    private boolean wide;
    private boolean loaded;
    private AdSlot adSlot;
    private TTAdNative adNative;
    /**
     * The first ad of the latest load. The interaction listener is attached to it before render.
     */
    private TTNativeExpressAd expressAd;
    /**
     * Holds the last rendered view until the next onRenderSuccess replaces it.
     */
    private View adView;

    TTAdNative.NativeExpressAdListener loadListener = new TTAdNative.NativeExpressAdListener() {
        @Override
        public void onError(int errorCode, String message) {
            Logger.debug("ad-pangleBanner", "onError: " + message);
            loaded = false;
            loading = false;
            // Errors on wide banners are also logged as errors.
            if (wide) {
                Logger.error("ad-pangleBanner", "load  exception: " + message);
            }
            if (listener != null) {
                listener.onError();
            }
            trackLoadFail(String.valueOf(errorCode));
        }

        @Override
        public void onNativeExpressAdLoad(List<TTNativeExpressAd> adList) {
            Logger.debug("ad-pangleBanner", "onNativeExpressAdLoadSuccess");
            loading = false;
            // A null or empty list clears loading but leaves loaded false and notifies no one.
            if (adList == null || adList.size() == 0) {
                return;
            }
            loaded = true;
            double ecpm = 0;
            expressAd = adList.get(0);
            try {
                // The price is read from media extra info only when it is a Double. Any other
                // type, or an exception, leaves 0, which is then stored as the ecm price.
                ecpm = expressAd.getMediaExtraInfo().get("price") instanceof Double ? (double) expressAd.getMediaExtraInfo().get("price") : 0;
            } catch (Throwable e) {
                Logger.error("ad-pangleBanner", "price exception: " + e.getMessage());
            }
            setEcmPrice(ecpm);
            trackLoaded();
            // The load is reported from onRenderSuccess, once getView has the rendered view.
            expressAd.setExpressInteractionListener(interactionListener);
            expressAd.render();
        }
    };

    private TTNativeExpressAd.ExpressAdInteractionListener interactionListener = new TTNativeExpressAd.ExpressAdInteractionListener() {
        @Override
        public void onAdClicked(View view, int type) {
            trackClick();
            Logger.debug("ad-pangleBanner", "onAdClicked");
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdShow(View view, int type) {
            Logger.debug("ad-pangleBanner", "onAdShow");
            if (listener != null) {
                listener.onAdImpression();
            }
            trackShowSuccess();
        }

        @Override
        public void onRenderFail(View view, String message, int code) {
            Logger.debug("ad-pangleBanner", "onRenderFail: " + message);
            // Render failure clears loaded; loading was already cleared when the ad arrived.
            loaded = false;
            // Render failures on wide banners are also logged as errors.
            if (wide) {
                Logger.error("ad-pangleBanner", "load  exception: " + message);
            }
            if (listener != null) {
                listener.onError();
            }
            trackLoadFail(String.valueOf(code));
        }

        @Override
        public void onRenderSuccess(View view, float width, float height) {
            Logger.debug("ad-pangleBanner", "onRenderSuccess");
            adView = view;
            if (listener != null) {
                listener.onAdLoaded();
            }
        }
    };

    private TTAdSdk.InitCallback initCallback = new TTAdSdk.InitCallback() {
        @Override
        public void success() {
            Logger.debug("ad-pangleBanner", "init success");
            try {
                // After init succeeds, loadAd runs again and now takes the request branch.
                // Exceptions are logged and clear loading.
                loadAd();
            } catch (Exception e) {
                loading = false;
                Logger.error("ad-pangleBanner", "load exception: " + e.getMessage());
            }
        }

        @Override
        public void fail(int code, String message) {
            loaded = false;
            loading = false;
            Logger.debug("ad-pangleBanner", "init fail: " + message);
            if (listener != null) {
                listener.onError();
            }
            // Init failure is tracked with the SDK's code.
            trackLoadFail(String.valueOf(code));
        }
    };

    public PangleBannerAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    @Override
    public boolean hasCachedAd() {
        trackShowSuccess();
        return false;
    }

    @Override
    public String getAdId() {
        return this.adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "banner_pangle";
    }

    public void destroy() {
        if (expressAd != null) {
            expressAd.destroy();
        }
    }

    public View getView() {
        return adView;
    }

    public boolean isWide() {
        return wide || isClosed();
    }

    @Override
    public boolean isReadyToShow() {
        // loaded becomes true when the ad arrives, before render finishes. This can be true while
        // getView still returns null or an earlier view.
        return loaded;
    }

    public void setWide(boolean wide) {
        this.wide = wide;
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();

        // There is no in-flight check, so each call runs loadAd from the start.
        try {
            loadAd();
        } catch (Exception e) {
            loading = false;
            Logger.error("ad-pangleBanner", "load exception: " + e.getMessage());
        }
    }

    private void loadAd() {
        loading = true;
        loaded = false;
        float adWidth = AdClickHandler.getDefaultWidth(context);
        // Wide, or isClosed(), asks for a 16:9 height, so width 360 gives 202.5. Otherwise the
        // height is fixed at 50. The wide log checks in the listeners use the field alone, without
        // isClosed().
        float adHeight = isWide() ? 9 * adWidth / 16 : 50;
        if (TTAdSdk.isInitSuccess()) {
            Logger.debug("ad-pangleBanner", "load");
            // Load start is tracked only on the request branch, not when init is started.
            trackLoadStart();
            adSlot = new AdSlot.Builder()
                    .setCodeId(adSource)
                    .setExpressViewAcceptedSize(adWidth, adHeight)
                    .build();

            adNative = TTAdSdk.getAdManager().createAdNative(context);
            adNative.loadBannerExpressAd(adSlot, loadListener);
        } else {
            Logger.debug("ad-pangleBanner", "init start");
            // The app id comes from a string resource, and the debug flag follows
            // Logger.isLoggable(3).
            TTAdConfig config = new TTAdConfig.Builder()
                    .appId(context.getString(R.string.pangle_app_id))
                    .setGDPR(0)
                    .setCCPA(0)
                    .debug(Logger.isLoggable(3))
                    .build();
            TTAdSdk.init(context, config, initCallback);
        }
    }
}
