package nativead;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;

import ad.BaseAd;
import ads.agent.YandexAgent;
import app.util.Logger;

/**
 * Yandex native ad ("native_yandex"): loads through the SDK.
 */
public class YandexNativeAd extends BaseAd {
    private NativeAd nativeAd;
    private NativeAdLoader adLoader;

    private final NativeAdLoadListener loadListener = new NativeAdLoadListener() {
        @Override
        public void onAdLoaded(NativeAd ad) {
            Logger.warn("ad-YandexNative", "load %s ad success, id %s", getFormatPlatform(), getAdId());
            nativeAd = ad;
            nativeAd.setNativeAdEventListener(eventListener);
            loading = false;
            retryCount = 0;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(YandexNativeAd.this);
            }
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {
            loading = false;
            trackLoadFail(String.valueOf(error.getCode()));
            if (listener != null) {
                listener.onError(error.getCode(), error.getDescription());
            }
        }
    };

    private final NativeAdEventListener eventListener = new NativeAdEventListener() {
        @Override
        public void onAdClicked() {
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onLeftApplication() {
            if (listener != null) {
                listener.onLeftApplication();
            }
        }

        @Override
        public void onReturnedToApplication() {
        }

        @Override
        public void onImpression(ImpressionData impressionData) {
            trackShowSuccess();
            if (listener != null) {
                listener.onAdImpression();
            }
        }
    };

    public YandexNativeAd(Context context, String unitId) {
        this.context = context;
        this.adSource = unitId;
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        ensureMainHandler();
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (loading || nativeAd != null && !isExpired()) {
            return;
        }
        loading = true;
        YandexAgent.initialize(context, () -> {
            if (adLoader == null) {
                adLoader = new NativeAdLoader(context);
            }
            adLoader.setAdLoadListener(loadListener);
            adLoader.loadAd(new NativeAdRequestConfiguration.Builder(adSource).build());
            trackLoadStart();
        });
    }

    @Override
    public boolean hasCachedAd() {
        return false;
    }

    @Override
    public boolean isReadyToShow() {
        return nativeAd != null && !isExpired();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "native_yandex";
    }
}
