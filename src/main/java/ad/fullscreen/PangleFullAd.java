/*
 * Loads and shows a Pangle full-screen video ad for the placement id in adSource.
 * ensureMainHandler starts a load unless an ad is ready; loadAd either requests the ad through a
 * TTAdNative when the SDK is initialised or first initialises it with the app id from resources,
 * after which initCallback calls loadAd again. loadListener stores the loaded ad and updates the
 * inherited flags. hasCachedAd attaches interactionListener and shows the ad on the tracked
 * activity, and interactionListener handles display and close.
 */
package ad.fullscreen;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.app.Activity;
import android.content.Context;
import android.util.Log;


import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

import ad.BaseAd;
import app.util.DeviceInfo;
import app.util.Logger;

public class PangleFullAd extends BaseAd {
    /**
     * Set when a load succeeds and cleared at close when no newer ad is ready; isReadyToShow
     * treats a non-null value as showable.
     */
    private TTFullScreenVideoAd fullScreenAd;
    /**
     * adSlot and adNative are rebuilt on every load.
     */
    private AdSlot adSlot;
    private TTAdNative adNative;

    /**
     * Receives load results; both paths update flags before notifying listener and callback,
     * either of which may be null.
     */
    private TTAdNative.FullScreenVideoAdListener loadListener = new TTAdNative.FullScreenVideoAdListener() {
        @Override
        public void onError(int code, String message) {
            loading = false;
            ready = false;
            Logger.debug("ad-PangleFull", "onError = " + code + " , " + message);
            String error = "code:" + code + ", desc: " + message;
            Logger.warn("ad-PangleFull", "load failed, id %s, %s, %s", adSource, error, describe());
            trackLoadFail(error);
            if (listener != null) {
                listener.onError(0, error);
            }
            onAutoLoadAfterFailed(PangleFullAd.this);
        }

        @Override
        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
            // The ad is stored before ready is set, so hasCachedAd finds it once isReadyToShow
            // says true.
            fullScreenAd = ad;
            canShow = true;
            loading = false;
            ready = true;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(PangleFullAd.this);
            }
            Logger.debug("ad-PangleFull", "onFullScreenVideoAdLoad");
        }

        @Override
        public void onFullScreenVideoCached() {
            Logger.debug("ad-PangleFull", "onFullScreenVideoCached");
        }
    };
    /**
     * Attached at show time in hasCachedAd, so it only hears ads shown through that method.
     */
    private TTFullScreenVideoAd.FullScreenVideoAdInteractionListener interactionListener = new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
        @Override
        public void onAdShow() {
            if (fullScreenAd != null) {
                // canShow is cleared when an ad object is held at display; ready is cleared in any
                // case.
                canShow = false;
            }
            ready = false;
            Logger.warn("ad-PangleFull", "display ad, %s", describe());
            trackShowSuccess();
            if (listener != null) {
                listener.onAdShown();
            }
            if (callback != null) {
                callback.onAdRegistered(PangleFullAd.this);
            }
            Logger.debug("ad-PangleFull", "onAdShow");
        }

        @Override
        public void onAdVideoBarClick() {
            Logger.debug("ad-PangleFull", "onAdVideoBarClick");
        }

        @Override
        public void onAdClose() {
            if (listener != null) {
                listener.onAdDismissed();
            }
            Logger.debug("ad-PangleFull", "onAdClose");
            // The shown ad is dropped at close, unless a new one has loaded since, so it is not
            // reported ready again and the next load can start.
            if (!ready) {
                fullScreenAd = null;
            }
            autoLoadAfterShow(PangleFullAd.this);
            // Clearing listener after close keeps later events from reaching the caller that
            // showed this ad.
            listener = null;
        }

        @Override
        public void onVideoComplete() {
            Logger.debug("ad-PangleFull", "onVideoComplete");
        }

        @Override
        public void onSkippedVideo() {
            Logger.debug("ad-PangleFull", "onSkippedVideo");
        }
    };

    /**
     * Init result for the SDK; success re-enters loadAd, which then takes the loaded branch.
     */
    private TTAdSdk.InitCallback initCallback = new TTAdSdk.InitCallback() {
        @Override
        public void success() {
            Logger.debug("ad-PangleFull", "init success");
            loadAd();
        }

        @Override
        public void fail(int code, String msg) {
            // A failed init only clears loading; it tracks no failure and starts no reload.
            loading = false;
            Logger.debug("ad-PangleFull", "init fail = " + code + " , " + msg);
        }
    };

    public PangleFullAd(Context context, String placementId) {
        this.context = context;
        adSource = placementId;
    }

    /**
     * True when no activity has been tracked or the referenced one has been cleared.
     */
    private boolean isActivityGone() {
        return activityRef == null || activityRef.get() == null;
    }

    private void loadAd() {
        // loading is set on both branches, so an init in progress also counts as loading.
        loading = true;
        // When init has already succeeded the ad is requested right away; otherwise init runs
        // first and initCallback calls back into this method.
        if (TTAdSdk.isInitSuccess()) {
            Logger.debug("ad-PangleFull", "load");
            trackLoadStart();

            adSlot = new AdSlot.Builder()
                    .setCodeId(adSource)
                    .build();
            adNative = TTAdSdk.getAdManager().createAdNative(context);

            adNative.loadFullScreenVideoAd(adSlot, loadListener);
        } else {
            Logger.debug("ad-PangleFull", "init start");

            TTAdConfig config = new TTAdConfig.Builder()
                    .appId(context.getString(R.string.pangle_app_id))
                    .setGDPR(0)
                    .setCCPA(0)
                    .debug(Logger.isLoggable(Log.DEBUG))
                    .build();
            TTAdSdk.init(context, config, initCallback);
        }

    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        if (isActivityGone() || fullScreenAd == null) {
            Logger.error("ad-PangleFull", "activity or fullScreenVideoAd is null");
            return false;
        }
        try {
            trackShowInvoke();
            fullScreenAd.setFullScreenVideoAdInteractionListener(interactionListener);
            // The tracked activity is cast and used as host; a failed cast or SDK error falls to
            // the catch, is reported and makes this return false.
            fullScreenAd.showFullScreenVideoAd((Activity) activityRef.get());
            Logger.debug("ad-PangleFull", "invoke show");
            return true;
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_pangle";
    }

    @Override
    public boolean isReadyToShow() {
        // Without ready, any held ad that has not expired counts as showable; canShow and
        // transaction timeouts are not checked here.
        if (ready) return true;
        if (isExpired()) return false;
        return fullScreenAd != null;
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
            // listener is dropped before each load, so only a listener set after this call hears
            // the result.
            listener = null;
            loadAd();
        } catch (Throwable throwable) {
            loading = false;
            Logger.error("ad-PangleFull", "load exception: " + throwable.getMessage());
        }
    }
}
