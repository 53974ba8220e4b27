/*
 * Manages a full-screen Bigo native ad that is loaded in the background and shown in a separate
 * activity. ensureMainHandler requests an ad, and loadListener stores it, records its bid price
 * and attaches interactionListener. hasCachedAd launches BigoNativeAdActivity with the slot id.
 * inflateAdView fills the ad layout inside a parent and registers the views with the SDK. The
 * ready flag is raised on impression and cleared on close. While it is raised, isReadyToShow is
 * true and no reload starts. Closing destroys the ad and, with autoLoad, starts the next load.
 */
package app.ad2;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ad.BaseAd;

import app.util.Logger;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.BigoNativeAdActivity;

import java.util.Arrays;
import java.util.List;

import sg.bigo.ads.api.Ad;
import sg.bigo.ads.api.AdBid;
import sg.bigo.ads.api.AdError;
import sg.bigo.ads.api.AdIconView;
import sg.bigo.ads.api.AdInteractionListener;
import sg.bigo.ads.api.AdLoadListener;
import sg.bigo.ads.api.AdOptionsView;
import sg.bigo.ads.api.MediaView;
import sg.bigo.ads.api.NativeAd;
import sg.bigo.ads.api.NativeAdLoader;
import sg.bigo.ads.api.NativeAdRequest;
import sg.bigo.ads.api.NativeAdView;

public class BigoNativeFullAd extends BaseAd {
    private static final String TAG = "BigoNativeFullAd";

    private NativeAd nativeAd;

    private final AdLoadListener loadListener = new AdLoadListener() {

        @Override
        public void onAdLoaded(Ad ad) {
            handleAdLoaded((NativeAd) ad);
        }

        // The interaction listener is attached at load time, so impression, click and close events
        // arrive once inflateAdView later registers the views. The bid price is stored only when
        // the SDK supplies a bid; otherwise 0.0 is logged and setEcmPrice is not called.
        private void handleAdLoaded(NativeAd ad) {
            nativeAd = ad;
            AdBid bid = nativeAd.getBid();
            double ecmPrice = 0.0;
            if (bid != null) {
                ecmPrice = bid.getPrice();
                setEcmPrice(ecmPrice);
            }
            nativeAd.setAdInteractionListener(interactionListener);
            Logger.warn(TAG, "load %s ad success, id %s, placement %s, ecmPrice: %s", getFormatPlatform(), getAdId(), getPlacementName(), ecmPrice);

            Logger.warn(TAG, "Title: %s , Description: %s, Advertiser: %s , Warning:  %s",
                    ad.getTitle(),
                    ad.getDescription(),
                    ad.getAdvertiser(),
                    ad.getWarning()
            );
            loading = false;
            retryCount = 0;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(BigoNativeFullAd.this);
            }
        }

        @Override
        public void onError(AdError adError) {
            int code = adError.getCode();
            Logger.warn(TAG, "AdLoadListener - load %s ad error %d  [ %s ], id %s, placement %s", getFormatPlatform(), code, adError.getMessage(), getAdId(), getPlacementName());
            loading = false;
            if (listener != null) {
                listener.onError();
            }
            // Unlike a successful load, a failed one tells the callback the ad is unregistered.
            if (callback != null) {
                callback.onAdUnregistered(BigoNativeFullAd.this);
            }

            trackLoadFail(String.valueOf(code));

            // Automatic reloads happen only for these two codes and stop once retryCount reaches
            // loadRetryCount.
            if ((code == 1003 || code == 1001) && retryCount < loadRetryCount) {
                ++retryCount;
                ensureMainHandler();
            }
        }
    };

    private final AdInteractionListener interactionListener = new AdInteractionListener() {

        @Override
        public void onAdImpression() {
            // The price is read again at impression time and stored only if a bid is present.
            AdBid bid = nativeAd.getBid();
            double ecmPrice = 0.0;
            if (bid != null) {
                ecmPrice = bid.getPrice();
                setEcmPrice(ecmPrice);
            }
            Logger.warn(TAG, "display %s ad, id %s, placement %s ,ecmPrice: %s", getFormatPlatform(), getAdId(), getPlacementName(), ecmPrice);
            // Keeps isReadyToShow true and blocks ensureMainHandler while the ad is on screen.
            ready = true;
            trackShowSuccess();
            if (listener != null) {
                listener.onAdImpression();
            }
            if (callback != null) {
                callback.onAdRegistered(BigoNativeFullAd.this);
            }
        }

        @Override
        public void onAdClicked() {
            Logger.warn(TAG, "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdOpened() {
            Logger.warn(TAG, "onAdOpened %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onAdClosed() {
            Logger.warn(TAG, "onAdClosed %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            // Cleared before destroyAd and the reload so that ensureMainHandler, which returns
            // early while ready is set, can start a new request.
            ready = false;

            if (listener != null) {
                listener.onAdDismissed();
            }

            destroyAd();

            if (autoLoad) {
                if (listener != null) {
                    // 广告关闭后此广告对象即被销毁
                    listener.onAutoLoad(BigoNativeFullAd.this);
                }
                // 更新此广告的展示来源
                setSourceTag("auto_load_after_show");
                ensureMainHandler();
            }
            // Cleared last, after onAutoLoad has let the current listener react. Loads finishing
            // afterwards reach listener only if one is assigned again.
            listener = null;
        }

        @Override
        public void onAdError(AdError adError) {
            Logger.warn(TAG, "AdInteractionListener - load %s ad error %d,  %s, id %s, placement %s", getFormatPlatform(), adError.getCode(), adError.getMessage(), getAdId(), getPlacementName());

            if (listener != null) {
                listener.onError();
            }

        }
    };

    public BigoNativeFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    private ImageView closeButton;
    private View.OnClickListener closeListener;

    private void onCloseClicked(final View view) {
        if (closeListener != null) {
            closeListener.onClick(view);
        }
    }

    /**
     * Forces a fresh request: clearing loading and destroying the held ad removes both
     * early-return conditions in ensureMainHandler.
     */
    @Override
    public void initMainHandler() {
        super.initMainHandler();
        loading = false;
        destroyAd();
        ensureMainHandler();
    }

    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * Needs a loaded nativeAd. Because inflate attaches to parent, the returned view is parent
     * itself, so the lookups search the whole parent. The layout's close button is wired through
     * onCloseClicked.
     */
    public void inflateAdView(final ViewGroup parent) {
        if (parent == null) {
            return;
        }

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_bigo_native, parent, true);
        NativeAdView adView = view.findViewById(R.id.native_ad_view);
        MediaView mediaView = view.findViewById(R.id.native_media_view);
        AdIconView adIconView = view.findViewById(R.id.native_icon_view);
        AdOptionsView adOptionsView = view.findViewById(R.id.native_option_view);

        TextView tvTitle = view.findViewById(R.id.native_title);
        tvTitle.setTag(2);
        tvTitle.setText(nativeAd.getTitle());
        TextView tvContent = view.findViewById(R.id.native_description);
        tvContent.setTag(6);
        tvContent.setText(nativeAd.getDescription());
        Button tvButton = view.findViewById(R.id.native_cta);
        tvButton.setTag(7);
        tvButton.setText(nativeAd.getCallToAction());

        List<View> clickViewList = Arrays.asList(tvTitle, tvContent, tvButton);
        nativeAd.registerViewForInteraction(adView, mediaView, adIconView, adOptionsView, clickViewList);

        closeButton = view.findViewById(R.id.iv_ad_close);
        // Routing through onCloseClicked means a listener supplied later via setCloseListener is
        // still used.
        closeButton.setOnClickListener(this::onCloseClicked);
    }

    /**
     * Runs the same close sequence as an SDK close event: ready is cleared, the ad destroyed and,
     * with autoLoad, a reload started.
     */
    public BigoNativeFullAd closeAd() {
        interactionListener.onAdClosed();
        return this;
    }

    public BigoNativeFullAd setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        if (closeButton != null) {
            closeButton.setOnClickListener(closeListener);
        }
        return this;
    }

    @Override
    public boolean hasCachedAd() {
        // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an activity. The activity
        // receives only the slot id in the extra.
        Intent intent = new Intent(context, BigoNativeAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bigo_native_ad_id", adSource);
        try {
            trackShowInvoke();
            context.startActivity(intent);
            // True means the activity launch did not throw, not that an ad was displayed.
            return true;
        } catch (Throwable throwable) {
            Logger.error(TAG, "startActivity: " + throwable.getMessage());
            return false;
        }
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "native_full_bigo";
    }

    @Override
    public boolean isReadyToShow() {
        // While shown, ready alone decides. Otherwise the cache must be unexpired and the SDK ad
        // present and not itself expired.
        if (ready) {
            return true;
        }

        return !isExpired() && nativeAd != null && !nativeAd.isExpired();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        // No load starts while getActivity() gives null or while the ad is being shown.
        if (getActivity() == null || ready) {
            return;
        }

        super.ensureMainHandler();

        if (isExpired()) {
            // 缓存过期
            trackCacheExpired();
            // 更新此广告的展示来源
            setSourceTag("auto_load_after_expired");
        }

        if (loading || isReadyToShow()) {
            return;
        }

        // Unlike BigoNativeAd, the request is built directly without SDK initialisation. A thrown
        // exception is logged and reported through listener.onError.
        loading = true;
        try {
            NativeAdRequest adRequest = new NativeAdRequest
                    .Builder()
                    .withSlotId(adSource)
                    .build();

            final NativeAdLoader nativeAdLoader = new NativeAdLoader.Builder()
                    .withAdLoadListener(loadListener)
                    .build();

            nativeAdLoader.loadAd(adRequest);
            trackLoadStart();
        } catch (Exception e) {
            Logger.error(TAG, "load Exception : %s", e.getMessage());
            if (listener != null) {
                listener.onError();
            }
        }
    }
}
