/*
 * Loads one native ad at a time through the Google Mobile Ads AdLoader, keeps it until it expires
 * or is reset, and renders it into a caller's container by inflating a layout inside a
 * NativeAdView. ensureMainHandler is the load entry point: it checks a remote-config device ban,
 * then starts a request only when nothing is loading and no fresh ad is held. The loaded callback
 * stores the ad, while click, impression, failure and paid-revenue callbacks report to tracking,
 * the listener and the callback. The loading flag, the held ad and its view are shared between
 * these callbacks and showInto, which rebinds an existing view or builds a new one. resetAd
 * destroys the held ad and, with auto-load on, requests another at once.
 */
package app.ad2;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import app.config.RemoteConfigManager;

import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;


import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies the Google Mobile Ads native implementation; the ad unit id is kept in the inherited
 * adSource, and the type string both picks the request kind and is reported as the format
 * platform.
 */
public class AdmobNativeAd extends CachedNativeAd {
    private final String adType;
    /**
     * Currently held ad; it is replaced only in onNativeAdLoaded and cleared by resetAd, which
     * also destroys it.
     */
    private NativeAd nativeAd;
    /**
     * View the ad was last rendered into; showInto reuses it while it is still a child of the
     * target container.
     */
    private NativeAdView nativeAdView;

    /**
     * Attached to each loaded ad; copies the reported revenue, currency and precision onto this
     * object through the inherited setters.
     */
    private final OnPaidEventListener paidEventListener = new OnPaidEventListener() {

        /**
         * Called when the ad generates revenue.
         *
         * @param adValue the reported {@link AdValue} of the ad
         */
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Defaults used when the SDK passes no value, giving a price of 0 and no reshow
            // tracking.
            String currencyCode = "";
            int precisionType = 0;
            long fee = 0;

            if (adValue != null) {
                currencyCode = adValue.getCurrencyCode();
                fee = adValue.getValueMicros();
                precisionType = adValue.getPrecisionType();
            }
            Logger.warn("ad-admobNative", "onPaidEvent:  %s ad, id: %s ,placement: %s, CurrencyCode: %s ,ValueMicros: %s, PrecisionType: %s",
                    getFormatPlatform(), getAdId(), getPlacementName(), currencyCode, fee, precisionType);

            // The value arrives in micros, so 2500 micros becomes a price of 0.0025 in the
            // reported currency.
            setEcmPrice(fee / 1000000d);
            setCurrencyCode(currencyCode);
            setPrecisionType(precisionType);
            // Reshow success is tracked only for a paid event with a positive amount.
            if (fee > 0) {
                trackReshowSuccess();
            }
        }
    };

    /**
     * Only stores its arguments; nothing loads until ensureMainHandler or initMainHandler runs.
     */
    public AdmobNativeAd(Context context, String id, String type) {
        this.context = context;
        this.adSource = id;
        this.adType = type;
    }

    /**
     * Wires the inflated layout's views to the ad's assets and registers the ad with the view,
     * returning at once when no ad is given. Each call also reports an impression to the listener
     * and a registration to the callback, on top of the SDK's own impression callback.
     */
    private void bindNativeAdView(NativeAdView adView, NativeAd nativeAd) {
        if (nativeAd == null) return;
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        MediaView mediaView = adView.findViewById(R.id.mediaView);
        // The media view is attached only when the layout contains one and the ad has media
        // content, so layouts without a media view still render.
        if (mediaView != null && nativeAd.getMediaContent() != null) {
            mediaView.setImageScaleType(ImageView.ScaleType.FIT_XY);
            mediaView.setMediaContent(nativeAd.getMediaContent());
            adView.setMediaView(mediaView);
        }
        adView.setBodyView(adView.findViewById(R.id.ad_body));

        if (adView.getHeadlineView() instanceof TextView) ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.findViewById(R.id.ad_body)).setText(nativeAd.getBody());

        View cta = adView.getCallToActionView();
        if (cta != null) {
            // An empty call-to-action hides the button entirely instead of showing a blank one.
            if (TextUtils.isEmpty(nativeAd.getCallToAction())) {
                cta.setVisibility(View.GONE);
            } else {
                cta.setVisibility(View.VISIBLE);
                if (cta instanceof TextView) {
                    ((TextView) cta).setText(nativeAd.getCallToAction());
                }
            }
        }

        View forwardProgress = adView.findViewById(R.id.progressForwarding);
        if (forwardProgress != null) {
            // Without a tag the progress view is removed from layout; a tagged one stays
            // INVISIBLE, keeping its space until a click shows it.
            if (forwardProgress.getTag() == null) {
                forwardProgress.setVisibility(View.GONE);
            } else {
                forwardProgress.setVisibility(View.INVISIBLE);
            }
        }

        ImageView iconView = (ImageView) adView.getIconView();
        if (iconView != null) {
            // Ads without an icon fall back to a bundled placeholder drawable.
            if (nativeAd.getIcon() == null) {
                iconView.setImageResource(R.drawable.native_ad_load_icon);
            } else {
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            }
        }
        // Registers the ad with the view so the SDK can track clicks and impressions on it.
        adView.setNativeAd(nativeAd);

        if (listener != null) {
            listener.onAdImpression();
        }

        if (callback != null) {
            callback.onAdRegistered(this);
        }
    }

    /**
     * 读取远程配置，判断当前设备是否允许加载广告
     */
    private boolean isAdAllowed() {
        // Loading is blocked only when the device's SDK level appears in ban_sdk_versions and its
        // brand is not in excluded_brands; a missing config, a missing key or any other JSON error
        // allows loading. For example, with ban_sdk_versions [30] and excluded_brands ["x"], an
        // SDK 30 device of brand X may load and one of any other brand may not.
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOrOffline("admob_native_ad_ban_config");
        if (json != null) {
            int currentSdkVersion = Build.VERSION.SDK_INT;
            try {
                JSONArray bannedSdkVersions = json.getJSONArray("ban_sdk_versions");
                boolean foundSdkVersion = false;
                for (int i = 0; i < bannedSdkVersions.length(); i++) {
                    if (currentSdkVersion == bannedSdkVersions.getInt(i)) {
                        foundSdkVersion = true;
                        break;
                    }
                }

                // An SDK level not on the ban list is allowed without checking the brand.
                if (!foundSdkVersion) {
                    return true;
                }

                String currentBrand = Build.BRAND;
                JSONArray excludedBrands = json.getJSONArray("excluded_brands");
                for (int i = 0; i < excludedBrands.length(); i++) {
                    String brand = excludedBrands.getString(i);
                    // Brand matching ignores case and skips empty entries.
                    if (!TextUtils.isEmpty(brand) && brand.equalsIgnoreCase(currentBrand)) {
                        return true;
                    }
                }
                return false;
            } catch (JSONException e) {
                return true;
            }
        }
        return true;
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        // Clearing the flag first lets the load below start even if an earlier request was still
        // marked as pending.
        this.loading = false;
        // Drops any held ad so the next call sees no ready ad. When auto-load is on, resetAd
        // already starts a request and sets loading, so the following ensureMainHandler call finds
        // loading set and does nothing.
        resetAd();
        ensureMainHandler();
    }

    /**
     * Destroys and forgets the held ad and its view, so a later show finds nothing to display
     * until a new ad loads.
     */
    public void resetAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        nativeAdView = null;

        // 如果支持自动加载，那么再次触发加载
        if (autoLoad) {
            if (listener != null) {
                listener.onAutoLoad(this);
            }
            // Tags the next load as coming from auto-load; loading is cleared so ensureMainHandler
            // is not blocked by a pending flag.
            setSourceTag("auto_load_after_show");
            this.loading = false;
            ensureMainHandler();
        }
    }

    /**
     * Passes no layout params, so the container's contents are replaced.
     */
    public boolean show(ViewGroup adContainer, int nativeLayoutId) {
        return showInto(adContainer, nativeLayoutId, null);
    }

    /**
     * Returns true whenever an ad is held, without checking expiry.
     */
    public boolean showInto(ViewGroup adContainer, int nativeLayoutId, ViewGroup.LayoutParams params) {
        // A layout id of 0 selects the default ad child layout.
        if (nativeLayoutId == 0) {
            nativeLayoutId = R.layout.admob_ad_child_layout;
        }

        if (nativeAd != null) {
            trackShowInvoke();

            // A new view is built when none exists or the last one is not a child of this
            // container, for example after showing in a different container; otherwise the
            // existing view is only rebound.
            if (nativeAdView == null || adContainer.indexOfChild(nativeAdView) == -1) {
                NativeAdView adView = new NativeAdView(context);
                adView.setId(R.id.admobRootView);
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated without a parent and then added, so the inflater does not apply the
                // layout root's params.
                View childLayout = inflater.inflate(nativeLayoutId, null);
                adView.addView(childLayout);
                nativeAdView = adView;
                bindNativeAdView(adView, nativeAd);

                // With params the ad view is appended to whatever the container already holds;
                // without them the container is emptied first.
                if (params != null) {
                    adContainer.addView(adView, params);
                } else {
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
            } else {
                bindNativeAdView(nativeAdView, nativeAd);
            }
            return true;
        }
        return false;
    }

    /**
     * Reports no cached ad even while an ad is held.
     */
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
        return adType;
    }

    /**
     * A held ad counts as ready only until the inherited expiry check says it is stale.
     */
    @Override
    public boolean isReadyToShow() {
        return nativeAd != null && !isExpired();
    }

    /**
     * Also reports true while the device is banned, because ensureMainHandler sets the flag in
     * that case.
     */
    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    /**
     * Starts a load when allowed, not already loading and without a fresh ad; it is called again
     * after eligible failures to retry.
     */
    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // A banned device is marked as loading so isLoadingAd reports busy, and no request is
        // made; every call rechecks the ban first.
        if (!isAdAllowed()) {
            loading = true;
            return;
        }

        // An expired ad is not destroyed here; it is kept until replaced or reset, and the expiry
        // makes isReadyToShow false so a reload starts below.
        if (isExpired()) {
            // 如果广告过期，记录过期并标记加载来源
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }

        if (!loading && !isReadyToShow()) {
            // 如果不正在加载，那么再去开启加载流程
            boolean isRightToLeft = context.getResources().getBoolean(R.bool.ad_is_right_to_left);
            //设置AdChoices广告选择标记的呈现方面
            int placement = isRightToLeft ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT;
            try {
                // The ad unit id in adSource identifies the request; the AdListener here is the
                // SDK's type, separate from the app listener field.
                AdLoader.Builder builder = new AdLoader.Builder(context, adSource)
                        .withAdListener(new AdListener() {//广告事件监听器

                            @Override
                            public void onAdClicked() {
                                super.onAdClicked();
                                Logger.warn("ad-admobNative", "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());

                                trackClick();
                                if (listener != null) {
                                    listener.onAdClicked();
                                }
                                // 点击广告时显示跳转加载动画
                                if (nativeAdView != null) {
                                    View forwardProgress = nativeAdView.findViewById(R.id.progressForwarding);
                                    if (forwardProgress != null) {
                                        forwardProgress.setVisibility(View.VISIBLE);
                                    }
                                    //点击广告隐藏CTA
                                    TextView ctaView = nativeAdView.findViewById(R.id.ad_call_to_action);
                                    // CTA visibility on click follows its tag: no tag or INVISIBLE
                                    // hides it keeping its space, GONE removes it from layout, and
                                    // any other tag leaves it as it was.
                                    if (ctaView.getTag() == null) {
                                        ctaView.setVisibility(View.INVISIBLE);
                                    } else {
                                        if (ctaView.getTag().toString().equalsIgnoreCase("INVISIBLE")) {
                                            ctaView.setVisibility(View.INVISIBLE);
                                        } else if (ctaView.getTag().toString().equalsIgnoreCase("GONE")) {
                                            ctaView.setVisibility(View.GONE);
                                        }
                                    }
                                }

                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                int errorCode = loadAdError.getCode();
                                Logger.warn("ad-admobNative", "load %s ad error %d [ %s ], id %s, placement %s", getFormatPlatform(), errorCode, loadAdError.getMessage(), getAdId(), getPlacementName());
                                // Cleared before the retry below so that ensureMainHandler can
                                // start a new request.
                                loading = false;

                                if (listener != null) {
                                    listener.onError();
                                }

                                if (callback != null) {
                                    callback.onAdUnregistered(AdmobNativeAd.this);
                                }

                                trackLoadFail(String.valueOf(errorCode));
                                // Only network and invalid-request errors are retried, up to
                                // loadRetryCount times; with loadRetryCount 2 and a counter
                                // starting at 0, a third consecutive network error stops retrying.
                                if ((errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST)
                                        && retryCount < loadRetryCount) {
                                    retryCount++;
                                    ensureMainHandler();
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                Logger.warn("ad-admobNative", "display %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                                // Fired by the SDK when it records the impression;
                                // bindNativeAdView also notifies the same listener and callback on
                                // each bind.
                                trackShowSuccess();
                                if (listener != null) {
                                    listener.onAdImpression();
                                }
                                if (callback != null) {
                                    callback.onAdRegistered(AdmobNativeAd.this);
                                }
                            }
                        })
                        .withNativeAdOptions(new NativeAdOptions.Builder()
                                .setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE) // 指定Native广告媒体资源方向
                                .setAdChoicesPlacement(placement)
                                .build());

                builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        Logger.debug("ad-admobNative", "onNativeAdLoaded %s ad success, id %s, placement %s \n" +
                                "nativeAd body: %s,  \n" +
                                "CallToAction: %s, \n" +
                                "Headline: %s, \n" +
                                "Icon: %s", getFormatPlatform(), getAdId(), getPlacementName(), nativeAd.getBody(), nativeAd.getCallToAction(), nativeAd.getHeadline(), nativeAd.getIcon());
                        // The ad is not stored, so isReadyToShow stays false and the cleared flag
                        // lets the next call load again.
                        if (TextUtils.isEmpty(nativeAd.getCallToAction())) {
                            // 如果广告没有按钮，那么直接忽略
                            loading = false;
                            return;
                        }

                        // When the host activity is going away the new ad is destroyed and
                        // dropped; otherwise the previously held ad is destroyed before being
                        // replaced.
                        Activity activity = getActivity();
                        if (activity != null) {
                            if (activity.isDestroyed() || activity.isFinishing() || activity.isChangingConfigurations()) {
                                nativeAd.destroy();
                                loading = false;
                                return;
                            } else {
                                if (AdmobNativeAd.this.nativeAd != null) {
                                    AdmobNativeAd.this.nativeAd.destroy();
                                }
                            }
                        }

                        Logger.warn("ad-admobNative", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());

                        AdmobNativeAd.this.nativeAd = nativeAd;
                        // The paid listener is attached to each newly stored ad so its revenue
                        // events land on this object.
                        AdmobNativeAd.this.nativeAd.setOnPaidEventListener(paidEventListener);

                        NativeAd.Image icon = nativeAd.getIcon();
                        // Icons delivered as a URI without a drawable are fetched through the
                        // inherited loadIcon using iconUrl.
                        if (icon != null && icon.getDrawable() == null && icon.getUri() != null) {
                            iconUrl = icon.getUri().toString();
                            loadIcon();
                        }

                        loading = false;
                        // A success resets the retry budget, so a later run of failures gets the
                        // full count again.
                        retryCount = 0;
                        trackLoaded();
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                        if (callback != null) {
                            callback.onAdUpdated(AdmobNativeAd.this);
                        }
                    }
                });

                AdLoader adLoader = builder.build();
                Logger.warn("ad-admobNative", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                // The native_adx type sends an Ad Manager request; every other type sends a
                // standard AdRequest.
                if (TextUtils.equals(adType, "native_adx")) {
                    adLoader.loadAd(new AdManagerAdRequest.Builder().build());
                } else {
                    adLoader.loadAd(new AdRequest.Builder().build());
                }
                // Load start is tracked only after loadAd returns; a throw skips it and is
                // swallowed.
                trackLoadStart();
            } catch (Throwable e) {
                // ignore
            }

            // Set after issuing the request so further calls skip loading until a load callback
            // clears the flag.
            loading = true;
        }
    }
}
