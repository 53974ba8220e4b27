/*
 * Loads and shows a Maticoo interstitial addressed by the placement id in adSource.
 * ensureMainHandler, given an activity and no ready ad, sets loading, queues loadAd on
 * PriorityExecutor and registers the placement's event listener; loadAd initializes the SDK
 * through MaticooAgent and loads the placement on success. The listener keeps the inherited
 * canShow, loading and ready flags in step with load, show, click and close events and forwards
 * them to listener and callback. SDK calls are static and keyed by adSource, so no ad object is
 * held.
 */
package ad.fullscreen;

import android.app.Activity;
import android.content.Context;

import com.maticoo.sdk.ad.interstitial.InterstitialAd;
import com.maticoo.sdk.ad.interstitial.InterstitialAdListener;
import com.maticoo.sdk.core.InitCallback;
import com.maticoo.sdk.core.MaticooAds;

import java.util.Objects;

import ad.BaseAd;
import ads.agent.MaticooAgent;
import app.util.Logger;
import co.mellevel.lib.stat.executor.PriorityExecutor;

public class MaticooFullAd extends BaseAd {

    public MaticooFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }

    @Override
    public boolean hasCachedAd() {
        try {
            trackShowInvoke();
            // showAd is keyed by placement, so it needs no stored ad; its outcome arrives through
            // onAdImpression or onAdShowFailed.
            InterstitialAd.showAd(adSource);
            return true;
        } catch (Exception exception) {
            Logger.error("MaticooFullAd", "show Interstitial ERROR: " + exception.getMessage());
        }
        return true;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_maticoo";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        MaticooAds.onPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        MaticooAds.onResume(activity);
    }

    @Override
    public boolean isReadyToShow() {
        if (ready) return true;
       // Unless ready is set, the cache must be unexpired, canShow set by a load, the SDK ready
       // for this placement and no transaction timed out.
       return !isExpired() && canShow && InterstitialAd.isReady(adSource) && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        Activity activity = getActivity();
        if (Objects.nonNull(activity) && !ready) {
            super.ensureMainHandler();
            if (isExpired()) {
                trackCacheExpired();
                setSourceTag("auto_load_after_expired");
            }
            // loading is set before the load is queued, so isLoadingAd reports the pending init at
            // once.
            loading = true;

            PriorityExecutor.getInstance().execute(this::loadAd);
            // The listener is registered again for the same placement id on each load.
            setAdListener();
        }
    }

    private void loadAd() {
        Logger.warn("MaticooFullAd", "load %s ad, id %s, placement %s", getFormatPlatform(), adSource, getPlacementName());
        MaticooAgent.getInstance().initialize(getActivity(), new InitCallback() {
            @Override
            public void onSuccess() {
                // The load is requested only after init succeeds; its result comes back through
                // the listener from setAdListener.
                InterstitialAd.load(adSource);
            }

            @Override
            public void onFailed(int i, String s) {
                // Init failure ends loading without touching ready, reports the SDK code with a
                // combined message, then goes to the failed-load auto-reload hook.
                loading = false;
                Logger.warn("MaticooFullAd", "load %s ad, id %s, placement %s", getFormatPlatform(), adSource, getPlacementName());
                Logger.error("MaticooFullAd", "load MaticooInitCallback onFailed: " + s);

                String error = "MaticooInitCallback error occurred, errorCode " + i + ", desc " + s;
                trackLoadFail(error);
                Logger.error("MaticooFullAd", error);

                if (Objects.nonNull(listener)) {
                    listener.onError(i, error);
                }

                onAutoLoadAfterFailed(MaticooFullAd.this);
            }
        });

    }

    private void setAdListener() {
        InterstitialAd.setAdListener(adSource, new InterstitialAdListener() {
            @Override
            public void onAdLoaded(String placementId) {
                Logger.warn("MaticooFullAd", "load success, id %s, %s", placementId, describe());
                // A load sets canShow and ready and clears loading, so isReadyToShow returns true
                // without asking the SDK.
                canShow = true;
                loading = false;
                ready = true;
                trackLoaded();
                if (Objects.nonNull(listener)) {
                    listener.onAdLoaded();
                }
                if (Objects.nonNull(callback)) {
                    callback.onAdUpdated(MaticooFullAd.this);
                }
            }

            @Override
            public void onAdLoadFailed(String placementId, int errorCode, String errorMsg) {
                loading = false;
                ready = false;
                String error = "code:" + errorCode + ", desc: " + errorMsg;
                Logger.warn("MaticooFullAd", "load failed, id %s, %s, %s", placementId, error, describe());
                trackLoadFail(error);

                if (Objects.nonNull(listener)) {
                    listener.onError(errorCode, errorMsg);
                }

                onAutoLoadAfterFailed(MaticooFullAd.this);
            }

            @Override
            public void onAdShowFailed(String placementId, int errorCode, String errorMsg) {
                Logger.error("MaticooFullAd", "onAdShowFailed : " + errorCode + "->" + errorMsg);
                // A failed show clears ready and loading and reloads through the show-error hook;
                // the listener is told after that reload is started.
                ready = false;
                loading = false;
                String error = "code:" + errorCode + ", desc: " + errorMsg;
                Logger.warn("MaticooFullAd", "show failed, id %s, %s, %s", placementId, error, describe());
                trackShowError(errorCode, error);

                autoLoadAfterShowError(MaticooFullAd.this);

                if (Objects.nonNull(listener)) {
                    listener.onAdFailed(MaticooFullAd.this, errorMsg);
                }

            }

            @Override
            public void onAdClicked(String placementId) {
                trackClick();
                // A click clears ready, leaving isReadyToShow to the SDK and flag checks.
                ready = false;
                Logger.warn("MaticooFullAd", "click ad, %s", describe());
                if (Objects.nonNull(listener)) {
                    listener.onAdClicked();
                }
            }

            @Override
            public void onAdImpression(String placementId) {
                // canShow is cleared only if the SDK still reports this placement ready after the
                // impression; ready is cleared either way.
                if (InterstitialAd.isReady(placementId)) {
                    canShow = false;
                }
                ready = false;
                Logger.warn("MaticooFullAd", "display ad, %s", describe());
                trackShowSuccess();

                if (Objects.nonNull(listener)) {
                    listener.onAdImpression();
                }

                if (Objects.nonNull(callback)) {
                    callback.onAdRegistered(MaticooFullAd.this);
                }
            }

            @Override
            public void onAdClosed(String placementId) {
                Logger.warn("MaticooFullAd", "close ad, %s", describe());
                if (Objects.nonNull(listener)) {
                    listener.onAdDismissed();
                }
                // The next load is started by the after-show hook before listener is dropped.
                autoLoadAfterShow(MaticooFullAd.this);
                // With listener cleared, later events from this placement are not forwarded until
                // a new listener is set.
                listener = null;
            }
        });
    }
}
