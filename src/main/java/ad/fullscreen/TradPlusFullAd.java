package ad.fullscreen;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ad.BaseAd;
import ads.agent.TradPlusAgent;
import app.util.Logger;
import co.mellevel.lib.stat.executor.PriorityExecutor;

/**
 * TradPlus interstitial; interstitial and adInfo are only read here, so showing depends on them
 * being assigned elsewhere.
 */
public class TradPlusFullAd extends BaseAd {

    private TPInterstitial interstitial = null;
    private TPAdInfo adInfo = null;

    public TradPlusFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    @Override
    public boolean hasCachedAd() {
        // Shows only an ad that passes isReadyToShow, which also throws out a ready flag the SDK
        // no longer confirms.
        if (!isReadyToShow()) {
            Logger.error("TAG_TradPlusFullAd", "Failed to show ad: Interstitial ad is either Null or NOT Ready.");
            return false;
        }

        try {
            trackShowInvokeWithExtras(buildAdParams(adInfo));
            interstitial.showAd(getActivity(), null);
            return true;
        } catch (Exception exception) {
            Logger.debug("TAG_TradPlusFullAd", "showInterstitial ERROR " + exception.getMessage());
        }

        // Returns true even when showing throws.
        return true;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "tradplus_mediation";
    }

    @Override
    public boolean isReadyToShow() {
        Logger.debug("TAG_TradPlusFullAd", "isLoaded()  displaying= %s, tpInterstitial = %s, isReady = %s , !isShown = %s", ready, interstitial != null, interstitial != null && interstitial.isReady(), !isTransactionTimedOut());

        // Check whether the interstitial is loaded and ready
        boolean isReady = interstitial != null && interstitial.isReady();

        // When ready is set, the SDK's current answer replaces it, so a consumed ad clears ready
        // here, skipping expiry and timeout checks.
        if (ready) {
            Logger.debug("TAG_TradPlusFullAd", "isReady = %s", isReady);
            ready = isReady;
            return isReady;
        }

        return !isExpired() && isReady && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        Activity activity = getActivity();

        // Load only when an activity is available
        if (Objects.nonNull(activity) && !ready) {
            super.ensureMainHandler();
            if (isExpired()) {
                trackCacheExpired();
                setSourceTag("auto_load_after_expired");
            }
            loading = true;

            // Load Interstitial Ad Asynchronously
            PriorityExecutor.getInstance().execute(this::loadAd);
        }
    }

    private void loadAd() {
        // Initialize TradPlus SDK
        TradPlusAgent.getInstance().init(getActivity(), new TradPlusInitListener(this));
    }

    private Map buildAdParams(TPAdInfo adInfo) {
        if (Objects.isNull(adInfo)) return new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("ad_source_name", adInfo.adSourceName);
        params.put("ad_source_id", adInfo.adSourceId);
        params.put("true_adunit_id", adInfo.true_adunit_id);

        return params;
    }
}
