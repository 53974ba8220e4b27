package ads.banner;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import ad.BaseAd;

import ads.agent.InMobiAgent;

import app.util.Logger;

import co.mellevel.lib.ad.AdResources2;

import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

/**
 * InMobi banner; a load needs a configured InMobi account id and SDK initialization.
 */
public class InMobiBannerAd extends BaseAd {

    private InMobiBanner inMobiBanner;
    private boolean loaded = false;
    private boolean wide = false;

    private final BannerAdEventListener bannerListener = new BannerAdEventListener() {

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

        // A load already in progress is not started again.
        if (loading) {
            return;
        }
        Logger.warn("InMobiBannerAd", "load ad, %s", describe());
        loadAd();
    }

    private void loadAd() {
        // With an empty account id the load fails at once and loading stays false.
        if (TextUtils.isEmpty(context.getString(AdResources2.inmobi_app_id))) {
            Logger.error("InMobiBannerAd", "inmobiLoad: InMobi Account ID is empty!!");
            trackLoadFail("InMobi Account Id CANNOT be empty");
            return;
        }
        // Marked loading before initialization so repeated calls do not start a second one.
        loading = true;
        InMobiAgent.getInstance().initialize(context, new InMobiInitCallback(this));
    }
}
