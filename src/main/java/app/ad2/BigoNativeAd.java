/*
 * Wraps one native ad slot from the Bigo ads SDK: it loads an ad on demand, keeps it until it
 * expires, and binds it into a caller-supplied layout. ensureMainHandler starts a load only when
 * nothing is loading or ready. It first initialises the SDK through BigoAgent, then hands results
 * to loadListener. A successful load stores nativeAd and notifies listener and callback.
 * displayAdViewWithParams later copies the ad's texts into the container's views and registers
 * them with the SDK, whose interaction listener reports impressions and clicks.
 */
package app.ad2;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ads.agent.BigoAgent;

import app.util.Logger;


import java.util.Arrays;
import java.util.List;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.api.Ad;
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

public class BigoNativeAd extends CachedNativeAd {
    private static final String TAG = "BigoNativeAd";

    private NativeAd nativeAd;
    /**
     * True from the moment ensureMainHandler commits to a load until the load listener reports
     * success, rejection or error, so repeated calls during asynchronous SDK initialisation do not
     * start duplicate requests.
     */
    private boolean loading4 = false;
    private final AdLoadListener loadListener = new AdLoadListener() {
        @Override
        public void onAdLoaded(Ad ad) {
            handleAdLoaded((NativeAd) ad);
        }

        // Stores the ad, resets the retry counter so a later failure streak gets the full retry
        // budget again, and notifies listener before callback.
        private void handleAdLoaded(NativeAd ad) {
            String cta = ad.getCallToAction();
            // A loaded ad without call-to-action text is dropped without a callback, and loading4
            // is cleared so a later ensureMainHandler call can start a new load for this instance.
            if (TextUtils.isEmpty(cta)) {
                loading4 = false;
                return;
            }
            Logger.warn(TAG, "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            nativeAd = ad;
            loading4 = false;
            retryCount = 0;
            trackLoaded();

            if (listener != null) {
                listener.onAdLoaded();
            }

            if (callback != null) {
                callback.onAdUpdated(BigoNativeAd.this);
            }
        }

        @Override
        public void onError(AdError adError) {
            int code = adError.getCode();
            Logger.warn(TAG, "load %s ad error %d, id %s, placement %s", getFormatPlatform(), code, getAdId(), getPlacementName());
            loading4 = false;
            if (listener != null) {
                listener.onError();
            }

            trackLoadFail(String.valueOf(code));

            // Only these two codes trigger an automatic reload, bounded by loadRetryCount: with a
            // limit of 2, failures seen at retryCount 0 and 1 each reload, and the third
            // consecutive failure stops.
            if ((code == 1003 || code == 1001) && retryCount < loadRetryCount) {
                ++retryCount;
                ensureMainHandler();
            }
        }
    };

    public BigoNativeAd(Context context, String adId) {
        this.context = context;
        adSource = adId;
    }

    @Override
    public boolean hasCachedAd() {
        // Records the show request, but this class always answers false; the ad is shown through
        // displayAdView instead.
        trackShowInvoke();
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "native_bigo";
    }

    @Override
    public boolean isReadyToShow() {
        // Becomes false once the cache is expired, even though nativeAd is still held, which lets
        // ensureMainHandler replace a stale ad.
        return nativeAd != null && !isExpired();
    }

    @Override
    public boolean isLoadingAd() {
        return loading4;
    }

    /**
     * Releases the SDK ad and, when autoLoad is set, immediately starts loading the next one under
     * a new source tag.
     */
    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }

        if (autoLoad) {
            setSourceTag("auto_load_after_show");
            ensureMainHandler();
        }
    }

    public boolean displayAdView(ViewGroup viewGroup, View nativeContainer) {
        return displayAdViewWithParams(viewGroup, nativeContainer, null);
    }

    /**
     * Returns true only when a fresh ad exists and both views are given; an expired ad triggers a
     * reload and is not shown.
     */
    public boolean displayAdViewWithParams(ViewGroup viewGroup, View nativeContainer, ViewGroup.LayoutParams params) {
        Log.i(TAG, "displayAdView: ");
        if (isExpired()){
            ensureMainHandler();
            return false;
        }

        if (nativeAd == null) {
            return false;
        }

        if (viewGroup != null && nativeContainer != null) {
            // The interaction listener is attached per display, so impression and click tracking
            // refer to the views registered below.
            nativeAd.setAdInteractionListener(new AdInteractionListener() {
                @Override
                public void onAdImpression() {
                    Logger.warn(TAG, "display %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                    trackShowSuccess();

                    if (listener != null) {
                        listener.onAdImpression();
                    }

                    if (callback != null) {
                        callback.onAdRegistered(BigoNativeAd.this);
                    }
                }

                @Override
                public void onAdClicked() {
                    Logger.warn(TAG, "click %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
                    trackClick();

                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdError(AdError adError) {
                    int code = adError.getCode();
                    Logger.warn(TAG, "display %s ad error %d, id %s, placement %s", getFormatPlatform(), code, getAdId(), getPlacementName());

                    trackShowError(adError.getCode(), adError.getMessage());
                }
            });

            NativeAdView adView = (NativeAdView) nativeContainer.findViewById(R.id.native_ad_view);

            // With explicit params the ad view is appended to whatever the group already holds;
            // without them the group is cleared first so only this ad remains.
            if (params != null) {
                viewGroup.addView(adView, params);
            } else {
                viewGroup.removeAllViews();
                viewGroup.addView(adView);
            }

            MediaView mediaView = (MediaView) nativeContainer.findViewById(R.id.native_media_view);
            AdIconView adIconView = (AdIconView) nativeContainer.findViewById(R.id.native_icon_view);
            AdOptionsView adOptionsView = (AdOptionsView) nativeContainer.findViewById(R.id.native_option_view);

            TextView tvTitle = (TextView) nativeContainer.findViewById(R.id.native_title);
            tvTitle.setTag(2);
            tvTitle.setText(nativeAd.getTitle());
            TextView tvContent = (TextView) nativeContainer.findViewById(R.id.native_description);
            tvContent.setTag(6);
            tvContent.setText(nativeAd.getDescription());
            Button tvButton = (Button) nativeContainer.findViewById(R.id.native_cta);
            tvButton.setTag(7);
            tvButton.setText(nativeAd.getCallToAction());
            TextView tvWarning = nativeContainer.findViewById(R.id.native_warning);
            tvWarning.setTag(8);
            tvWarning.setText(nativeAd.getWarning());

            // Title, description and button are the clickable areas; the warning text is shown but
            // not registered for clicks.
            List<View> clickViewList = Arrays.asList(tvTitle, tvContent, tvButton);
            nativeAd.registerViewForInteraction(adView, mediaView, adIconView, adOptionsView, clickViewList);
            return true;
        }

        return false;
    }

    @Override
    public void ensureMainHandler() {
        if (isExpired()) {
            // 缓存过期
            trackCacheExpired();
            // 更新此广告的展示来源
            setSourceTag("auto_load_after_expired");
        }

        // Checked after the expiry handling so an expired ad, for which isReadyToShow is false,
        // falls through and is reloaded.
        if (loading4 || isReadyToShow()) {
            return;
        }

        loading4 = true;
        BigoAgent.initialize(context, new BigoAdSdk.InitListener() {
            @Override
            public void onInitialized() {
                Logger.info(TAG, "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());

                // The loader is built only after SDK initialisation finishes; the load start is
                // tracked after loadAd is issued.
                final NativeAdLoader nativeAdLoader = new NativeAdLoader.Builder()
                        .withAdLoadListener(loadListener)
                        .build();

                NativeAdRequest adRequest = new NativeAdRequest.Builder()
                        .withSlotId(adSource)
                        .build();

                nativeAdLoader.loadAd(adRequest);

                trackLoadStart();
            }
        });
    }
}
