/*
 * Loads one InMobi banner in three steps. ensureMainHandler skips if a load is running, and loadAd
 * checks the app id and starts SDK initialization with an InMobiInitCallback. That callback calls
 * requestBanner on success or onLoadFailed on error. requestBanner builds a new InMobiBanner with
 * the event listener, whose result sets the loaded and inherited loading flags and notifies the
 * listener.
 */
package ads.banner;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Map;

import ad.BaseAd;

import ads.agent.InMobiAgent;

import app.util.Logger;


import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBannerAd extends BaseAd {

    private InMobiBanner inMobiBanner;
    /**
     * A successful load sets this and onLoadFailed clears it; isReadyToShow reads it.
     */
    private boolean loaded = false;
    private boolean wide = false;

    private final BannerAdEventListener bannerListener = new BannerAdEventListener() {
        @Override
        public void onAdLoadSucceeded(InMobiBanner ad, AdMetaInfo info) {
            Logger.warn("InMobiBannerAd", "load ad success, %s", describe());
            loaded = true;
            loading = false;
            trackLoaded();
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(InMobiBanner ad, InMobiAdRequestStatus status) {
            // The status message becomes the failure reason passed to tracking.
            onLoadFailed(status.getMessage());
        }

        @Override
        public void onAdImpression(InMobiBanner ad) {
            trackShowSuccess();
            if (listener != null) {
                listener.onAdImpression();
            }
        }

        @Override
        public void onAdClicked(InMobiBanner ad, Map<Object, Object> params) {
            trackClick();
            if (listener != null) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onUserLeftApplication(InMobiBanner ad) {
            if (listener != null) {
                listener.onLeftApplication();
            }
        }
    };

    public InMobiBannerAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    @Override
    public boolean hasCachedAd() {
        return false;
    }

    @Override
    public String getAdId() {
        return this.adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "banner_inmobi";
    }

    public void destroy() {
        if (inMobiBanner != null) {
            inMobiBanner.destroy();
        }
    }

    @Override
    public boolean isReadyToShow() {
        return loaded;
    }

    public View getView() {
        return inMobiBanner;
    }

    public Context getAdContext() {
        return context;
    }

    /**
     * True when wide was set or isClosed() reports true. The load path here does not read it.
     */
    public boolean isWide() {
        return wide || isClosed();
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

        if (loading) {
            return;
        }
        Logger.warn("InMobiBannerAd", "load ad, %s", describe());
        loadAd();
    }

    private void loadAd() {
        // An empty app id string resource stops the load before the loading flag is set. The
        // failure is tracked, but the listener is not notified.
        if (TextUtils.isEmpty(context.getString(R.string.inmobi_app_id))) {
            Logger.error("InMobiBannerAd", "inmobiLoad: InMobi Account ID is empty!!");
            trackLoadFail("InMobi Account Id CANNOT be empty");
            return;
        }
        // Set before initialization, so a second ensureMainHandler returns early while init and
        // load run.
        loading = true;
        InMobiAgent.getInstance().initialize(context, new InMobiInitCallback(this));
    }

    /**
     * Shared failure path for SDK init errors, bad placement ids and load failures. It clears both
     * flags so the next ensureMainHandler can load again.
     */
    void onLoadFailed(String message) {
        Logger.warn("InMobiBannerAd", "load ad error, %s, %s", describe(), message);
        loaded = false;
        loading = false;
        trackLoadFail(message);
        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * Creates the banner view for the numeric placement id and loads it.
     */
    void requestBanner() {
        long placementId;
        try {
            // The ad id must be a decimal long. "1234567890" parses to 1234567890L, while "abc" or
            // an empty string reports a failure and no banner is built.
            placementId = Long.parseLong(adSource);
        } catch (NumberFormatException e) {
            onLoadFailed("InMobi placement id is not a number: " + adSource);
            return;
        }
        // Each request makes a fresh banner view, which getView then returns.
        inMobiBanner = new InMobiBanner(context, placementId);
        inMobiBanner.setListener(bannerListener);
        trackLoadStart();
        inMobiBanner.load();
    }
}
