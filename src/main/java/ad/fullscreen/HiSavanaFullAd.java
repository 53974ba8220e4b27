/*
 * Wraps a HiSavana TInterstitial. ensureMainHandler needs an activity and no ad on screen. It
 * initialises HiSavanaAgent if needed, creates a new TInterstitial, attaches an AdListener and
 * loads. The listener clears loading on a load or an error, sets ready on impression and clears it
 * on close. hasCachedAd shows the ad once isReadyToShow holds.
 */
package ad.fullscreen;

import android.content.Context;

import com.cloud.hisavana.sdk.api.adx.TInterstitial;
import com.cloud.hisavana.sdk.api.listener.AdListener;

import ad.BaseAd;

import app.util.Logger;

import ads.agent.HiSavanaAgent;

public class HiSavanaFullAd extends BaseAd {
    private TInterstitial interstitial;
    public HiSavanaFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
    }
    /**
     * A new anonymous AdListener goes on each new TInterstitial. It must be set before loadAd so
     * that the result is delivered.
     */
    private void setListener() {
        interstitial.setListener(new AdListener(){
            @Override
            public void onAdImpression() {
                trackShowSuccess();
                ready = true;
                if (listener != null) {
                    listener.onAdImpression();
                }
            }

            @Override
            public void onClick() {
                trackClick();
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            // Handles every SDK error as a load failure: it clears loading and tracks the failure,
            // with no retry and no callback notification.
            @Override
            public void onError(int errorCode, String s) {
                loading = false;
                trackLoadFail(String.valueOf(errorCode));
                Logger.error("HiSavanaFullAd", "loadAds onError: errorCode = " + errorCode + " s= " + s);
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onReward(String rewardName, int rewardNum) {

            }

            // Close clears ready but neither drops the listener nor requests a reload.
            @Override
            public void onClose() {
                ready = false;
                if (listener != null) {
                    listener.onAdDismissed();
                }
            }
            @Override
            public void onAdLoaded() {
                loading = false;
                trackLoaded();

                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }
    /**
     * Shows the ad once it is ready. An exception from show is tracked as a show error with code
     * -1, and the method still returns true.
     */
    @Override
    public boolean hasCachedAd() {
        Logger.warn("HiSavanaFullAd", "--call show %s ",  toString());
        if (!isReadyToShow()) {
            return false;
        }
        try {
            trackShowInvoke();
            interstitial.show();
        } catch (Exception e) {
            trackShowError(-1, e.getMessage());
            Logger.error("HiSavanaFullAd", "show Interstitial ERROR: " + e.getMessage());
        }
        return true;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_hisavana";
    }

    @Override
    public boolean isReadyToShow() {
        if (ready) {
            return true;
        }
        return interstitial != null && interstitial.isLoaded() && !isExpired() && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }


    @Override
    public void ensureMainHandler() {
        // Returns early when there is no activity or an ad is on screen; super.ensureMainHandler
        // runs only past this check.
        if ((getActivity() == null) || ready) {
            return;
        }
        super.ensureMainHandler();
        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }
        if (!HiSavanaAgent.getInstance().isInitialized()) {
            HiSavanaAgent.getInstance().initialize(context);
        }

        interstitial = new TInterstitial(adSource);
        setListener();
        interstitial.loadAd();
        trackLoadStart();
        // The listener is cleared after loadAd starts, so callers must set it again after this
        // call.
        listener = null;
        Logger.warn("HiSavanaFullAd", "--call load %s ad, id %s, placement %s"
                , getFormatPlatform(), adSource, getPlacementName());
        loading = true;
    }

}
