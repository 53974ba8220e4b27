package open;

import android.content.Context;

import com.yandex.mobile.ads.appopenad.AppOpenAd;
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener;
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import ads.agent.YandexAgent;
import app.util.Logger;
import co.mellevel.lib.ad.AdConfigManager;
import openad.OpenAdBase;

/**
 * Yandex app-open ad ("open_yandex"), loaded and shown like the Yandex interstitial.
 */
public class YandexOpenAd extends OpenAdBase {
    private AppOpenAd ad;
    private AppOpenAdLoader adLoader;

    private final AppOpenAdLoadListener loadListener = new AppOpenAdLoadListener() {
        @Override
        public void onAdLoaded(AppOpenAd appOpenAd) {
            Logger.warn("ad-YandexOpen", "load %s ad success, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            ad = appOpenAd;
            ad.setAdEventListener(eventListener);
            loading = false;
            retryCount = 0;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(YandexOpenAd.this);
            }
        }

        @Override
        public void onAdFailedToLoad(AdRequestError error) {
            Logger.warn("ad-YandexOpen", "load %s ad error %s, id %s", getFormatPlatform(), error.getCode(), getAdId());
            loading = false;
            trackLoadFail(String.valueOf(error.getCode()));
            if (listener != null) {
                listener.onError(error.getCode(), error.getDescription());
            }
            if (callback != null) {
                callback.onAdUnregistered(YandexOpenAd.this);
            }
        }
    };

    private final AppOpenAdEventListener eventListener = new AppOpenAdEventListener() {
        @Override
        public void onAdShown() {
            trackShowSuccess();
            ready = true;
            if (listener != null) {
                listener.onAdShown();
            }
            if (callback != null) {
                callback.onAdRegistered(YandexOpenAd.this);
            }
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            trackShowError(-1, adError.getDescription());
            resetOpenAd();
            autoLoadAfterShowError(YandexOpenAd.this);
        }

        @Override
        public void onAdDismissed() {
            AdConfigManager.getInstance(context).setFinishOnStop(false);
            if (listener != null) {
                listener.onAdDismissed();
            }
            autoLoadAfterShow(YandexOpenAd.this);
            resetOpenAd();
        }

        @Override
        public void onAdClicked() {
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onAdImpression(ImpressionData impressionData) {
            if (listener != null) {
                listener.onAdImpression();
            }
        }
    };

    public YandexOpenAd(Context context, String unitId) {
        this.context = context;
        this.adSource = unitId;
    }

    @Override
    public void resetOpenAd() {
        if (ad != null) {
            ad.setAdEventListener(null);
            ad = null;
        }
        ready = false;
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        ensureMainHandler();
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (ready || loading || ad != null && !isExpired()) {
            return;
        }
        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }
        loading = true;
        YandexAgent.initialize(context, () -> {
            if (adLoader == null) {
                adLoader = new AppOpenAdLoader(context);
            }
            adLoader.setAdLoadListener(loadListener);
            adLoader.loadAd(new AdRequestConfiguration.Builder(adSource).build());
            trackLoadStart();
        });
    }

    @Override
    public boolean hasCachedAd() {
        if (ad != null && isActivityAlive()) {
            trackShowInvoke();
            ad.show(getActivity());
            return true;
        }
        return false;
    }

    @Override
    public boolean isReadyToShow() {
        return ready || ad != null && !isExpired() && !isTransactionTimedOut();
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
        return "open_yandex";
    }
}
