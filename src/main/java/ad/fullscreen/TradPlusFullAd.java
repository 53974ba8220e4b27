/*
 * ensureMainHandler, given an activity and no ready ad, sets loading and queues loadAd on
 * PriorityExecutor; loadAd starts SDK init through TradPlusAgent with a TradPlusInitListener,
 * which calls requestInterstitial on success or onLoadFailed on failure. adListener handles load,
 * show, click and close events, clearing loading, recording adInfo and forwarding to listener and
 * callback. isReadyToShow relies on the interstitial's own isReady, and hasCachedAd shows through
 * the current activity after that check.
 */
package ad.fullscreen;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ad.BaseAd;
import ads.agent.TradPlusAgent;
import app.util.Logger;
import co.mellevel.lib.stat.executor.PriorityExecutor;

/**
 * TradPlus interstitial; the interstitial is created once the SDK is initialised, and adInfo
 * comes with its callbacks.
 */
public class TradPlusFullAd extends BaseAd {

    /**
     * Created on the first successful init and reused for later loads.
     */
    private TPInterstitial interstitial = null;
    /**
     * Latest TPAdInfo from a load or impression; read by buildAdParams for show tracking.
     */
    private TPAdInfo adInfo = null;

    public TradPlusFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    @Override
    public boolean hasCachedAd() {
        // Show is refused unless isReadyToShow passes, which also means interstitial is non-null
        // below.
        if (!isReadyToShow()) {
            Logger.error("TAG_TradPlusFullAd", "Failed to show ad: Interstitial ad is either Null or NOT Ready.");
            return false;
        }

        try {
            trackShowInvokeWithExtras(buildAdParams(adInfo));
            // Shown on the current activity, with null as the second argument.
            interstitial.showAd(getActivity(), null);
            return true;
        } catch (Exception exception) {
            Logger.debug("TAG_TradPlusFullAd", "showInterstitial ERROR " + exception.getMessage());
        }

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

        if (ready) {
            Logger.debug("TAG_TradPlusFullAd", "isReady = %s", isReady);
            // A set ready flag is synced to the SDK's current state, so an ad that is no longer
            // ready clears the flag for later calls.
            ready = isReady;
            return isReady;
        }

        // Otherwise the ad needs an unexpired cache, the SDK's readiness and no timed-out
        // transaction.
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
            // loading is set before the executor runs loadAd, so isLoadingAd is true during SDK
            // init.
            loading = true;

            // Load Interstitial Ad Asynchronously
            PriorityExecutor.getInstance().execute(this::loadAd);
        }
    }

    private void loadAd() {
        TradPlusAgent.getInstance().init(getActivity(), new TradPlusInitListener(this));
    }

    /**
     * Creates the interstitial for this unit and loads it; called once the SDK is initialised.
     */
    void requestInterstitial() {
        // The interstitial and its listener are made once; later loads reuse them.
        if (interstitial == null) {
            interstitial = new TPInterstitial(context, adSource);
            interstitial.setAdListener(adListener);
        }
        trackLoadStart();
        interstitial.loadAd();
    }

    /**
     * Shared by SDK init failure and ad load failure: clears both flags, tracks and reports the
     * code and message, then runs the failed-load hook.
     */
    void onLoadFailed(int code, String message) {
        loading = false;
        ready = false;
        trackLoadFail("errorCode:" + code + ", errorMessage:" + message);
        if (Objects.nonNull(listener)) listener.onError(code, message);
        onAutoLoadAfterFailed(this);
    }

    private final InterstitialAdListener adListener = new InterstitialAdListener() {
        @Override
        public void onAdLoaded(TPAdInfo info) {
            adInfo = info;
            // A load clears loading but leaves ready and canShow unchanged; readiness is then read
            // from interstitial.isReady() in isReadyToShow.
            loading = false;
            trackLoaded();
            if (Objects.nonNull(listener)) listener.onAdLoaded();
            if (Objects.nonNull(callback)) callback.onAdUpdated(TradPlusFullAd.this);
        }

        @Override
        public void onAdFailed(TPAdError error) {
            onLoadFailed(error.getErrorCode(), error.getErrorMsg());
        }

        @Override
        public void onAdImpression(TPAdInfo info) {
            adInfo = info;
            trackShowSuccess();
            if (Objects.nonNull(listener)) {
                // The impression is reported to listener as both shown and impression.
                listener.onAdShown();
                listener.onAdImpression();
            }
            if (Objects.nonNull(callback)) callback.onAdRegistered(TradPlusFullAd.this);
        }

        @Override
        public void onAdClicked(TPAdInfo info) {
            trackClick();
            if (Objects.nonNull(listener)) listener.onAdClicked();
        }

        @Override
        public void onAdClosed(TPAdInfo info) {
            if (Objects.nonNull(listener)) listener.onAdDismissed();
            // Closing the ad starts the next load through the after-show hook.
            autoLoadAfterShow(TradPlusFullAd.this);
        }

        @Override
        public void onAdVideoError(TPAdInfo info, TPAdError error) {
            // A video error is tracked as a show error and reported, then reloads through the
            // show-error hook.
            trackShowError(error.getErrorCode(), error.getErrorMsg());
            if (Objects.nonNull(listener)) listener.onAdFailed(TradPlusFullAd.this, error.getErrorMsg());
            autoLoadAfterShowError(TradPlusFullAd.this);
        }
    };

    /**
     * Returns an empty map when no ad info has arrived; otherwise the source name, source id and
     * actual ad unit id.
     */
    private Map buildAdParams(TPAdInfo adInfo) {
        if (Objects.isNull(adInfo)) return new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("ad_source_name", adInfo.adSourceName);
        params.put("ad_source_id", adInfo.adSourceId);
        params.put("true_adunit_id", adInfo.true_adunit_id);

        return params;
    }
}
