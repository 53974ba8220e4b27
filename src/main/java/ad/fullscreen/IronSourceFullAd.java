/*
 * Drives the IronSource interstitial through its static API for one ad id. ensureMainHandler,
 * given a current activity and no ready ad, sets loading and queues loadAd on PriorityExecutor;
 * loadAd registers the LevelPlay listener and then starts SDK init, whose IronSourceInitListener
 * sets canShow and calls loadInterstitial. Listener events update the inherited ready, loading and
 * canShow flags, store the latest AdInfo and forward to listener and callback. Activity pause and
 * resume are passed on to the SDK as well.
 */
package ad.fullscreen;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ad.BaseAd;
import ads.agent.IronSourceAgent;
import app.util.Logger;
import co.mellevel.lib.stat.executor.PriorityExecutor;

public class IronSourceFullAd extends BaseAd {
    /**
     * Latest AdInfo from onAdReady or onAdOpened; null until then, in which case buildAdParams
     * yields an empty map.
     */
    private AdInfo adInfo = null;
    public IronSourceFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    @Override
    public boolean hasCachedAd() {
        try {
            // The show is tracked with the network name and instance id of the loaded ad, when
            // known.
            trackShowInvokeWithExtras(buildAdParams(adInfo));
            IronSource.showInterstitial();
            return true;
        } catch (Exception exception) {
            Logger.debug("TAG-ironSourceMediationFullAd", "showInterstitial ERROR " + exception.getMessage());
        }
        return true;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "ironsource_mediation";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        IronSource.onPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        IronSource.onResume(activity);
    }

    @Override
    public boolean isReadyToShow() {
        if (ready) return true;
       // Unless ready is already set, showing needs an unexpired cache, canShow from init, the
       // SDK's own readiness and no timed-out transaction.
       return !isExpired() && canShow && IronSource.isInterstitialReady() && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        Activity activity = getActivity();
        // No load starts without an activity, since init and the SDK lifecycle calls take one, nor
        // while an ad is still ready.
        if (Objects.nonNull(activity) && !ready) {
            super.ensureMainHandler();
            if (isExpired()) {
                trackCacheExpired();
                setSourceTag("auto_load_after_expired");
            }
            loading = true;
            // loadAd runs on the executor, so loading is set before it is queued and isLoadingAd
            // is true at once.
            PriorityExecutor.getInstance().execute(this::loadAd);
        }
    }

    private void loadAd() {
        // The listener is set before init so the load started right after init has somewhere to
        // report.
        registerListener();
        IronSourceAgent.getInstance().initialize(getActivity(), new IronSourceInitListener(this));
    }

    private void registerListener() {
        IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
            @Override
            public void onAdReady(AdInfo adInfo) {
                IronSourceFullAd.this.adInfo = adInfo;
                canShow = true;
                loading = false;
                ready = true;
                if (Objects.nonNull(listener)) listener.onAdLoaded();
                if (Objects.nonNull(callback)) callback.onAdUpdated(IronSourceFullAd.this);
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {
                IronSourceFullAd.this.adInfo = adInfo;
                Logger.debug("TAG-ironSourceMediationFullAd", "AdOpened");
                IronSourceFullAd.this.ready = false;
                trackShowSuccess();
                // An opened ad clears the source tag, so a tag such as "auto_load_after_expired"
                // applies only to the load that produced this ad.
                setSourceTag("");
                if (Objects.nonNull(listener)) listener.onAdShown();
                if (Objects.nonNull(callback)) callback.onAdRegistered(IronSourceFullAd.this);
            }

            @Override
            public void onAdShowSucceeded(AdInfo adInfo) {
                Logger.debug("TAG-ironSourceMediationFullAd", "AdShowSucceeded");
            }

            @Override
            public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
                // A show failure without an error object changes no flag, tracks nothing and
                // starts no reload.
                if (error != null) {
                    Logger.error("TAG-ironSourceMediationFullAd", error.getErrorCode() + ":" + error.getErrorMessage());
                    trackShowError(error.getErrorCode(), error.getErrorMessage());
                    autoLoadAfterShowError(IronSourceFullAd.this);
                    IronSourceFullAd.this.ready = false;
                    if (Objects.nonNull(listener)) listener.onAdFailed(IronSourceFullAd.this, error.getErrorMessage());
                }
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {
                trackClick();
                IronSourceFullAd.this.ready = false;
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                if (Objects.nonNull(listener)) listener.onAdDismissed();
                // Closing the ad starts the next load through the base class's after-show hook.
                autoLoadAfterShow(IronSourceFullAd.this);
            }

            @Override
            public void onAdLoadFailed(IronSourceError p0) {
                // A load failure ends loading, reports code and message, then goes to the
                // failed-load auto-reload hook.
                loading = false;
                ready = false;
                trackLoadFail("errorCode:" + p0.getErrorCode() + ", errorMessage:" + p0.getErrorMessage());
                if (Objects.nonNull(listener)) listener.onError(p0.getErrorCode(), p0.getErrorMessage());
                onAutoLoadAfterFailed(IronSourceFullAd.this);
            }
        });
    }

    /**
     * Returns a fresh map on each call, holding the mediated network name and instance id from
     * AdInfo.
     */
    private Map buildAdParams(AdInfo adInfo) {
        if (Objects.isNull(adInfo)) return new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("ad_source_name", adInfo.getAdNetwork());
        params.put("ad_source_id", adInfo.getInstanceId());
        return params;
    }
}
