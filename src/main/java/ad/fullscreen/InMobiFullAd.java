/*
 * Loads and shows an InMobi interstitial for the numeric placement id held in adSource.
 * ensureMainHandler starts a load unless an ad is already ready. initAndLoad checks the app id
 * string, sets loading and hands an InMobiInitListener to the shared InMobiAgent, which calls
 * requestInterstitial back once the SDK is up. listener3 receives the SDK events and keeps the
 * inherited loading, ready and canShow flags in step, forwarding them to listener and callback and
 * to the base class's tracking and auto-reload hooks. hasCachedAd shows the ad when an
 * interstitial exists and canShow is set.
 */
package ad.fullscreen;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.text.TextUtils;


import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;
import java.util.Objects;

import ad.BaseAd;
import ads.agent.InMobiAgent;
import app.util.Logger;

public class InMobiFullAd extends BaseAd {
    /**
     * Set by requestInterstitial on each load and null until the first SDK init succeeds, so
     * hasCachedAd and isReadyToShow both check it.
     */
    private InMobiInterstitial interstitial;

    /**
     * Passed to every InMobiInterstitial this class creates; each callback updates the flags
     * before notifying listener and callback, either of which may be null.
     */
    private final InterstitialAdEventListener listener3 = new InterstitialAdEventListener() {
        @Override
        public void onAdLoadSucceeded(InMobiInterstitial ad, AdMetaInfo info) {
            Logger.info("ad-InMobiFullAd", "inmobiOnAdLoadSucceeded: ");
            // A success event with no interstitial field is handled as a load failure, so loading
            // is cleared and the auto-reload hook runs instead of reporting an ad.
            if (Objects.nonNull(interstitial)) {
                canShow = true;
                loading = false;
                ready = true;
                trackLoaded();
                if (Objects.nonNull(listener)) listener.onAdLoaded();
                if (Objects.nonNull(callback)) callback.onAdUpdated(InMobiFullAd.this);
            } else {
                loading = false;
                ready = false;
                trackLoadFail("InMobiadUnit is null");
                if (Objects.nonNull(listener)) listener.onError(0, "InMobiadUnit is null");
                onAutoLoadAfterFailed(InMobiFullAd.this);
            }
        }

        @Override
        public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
            // Flags are cleared first so isLoadingAd and isReadyToShow report false from here on;
            // the listener gets code 0 with the placement id and the SDK message.
            loading = false;
            ready = false;
            onAutoLoadAfterFailed(InMobiFullAd.this);
            trackLoadFail(status.getMessage());
            Logger.error("ad-InMobiFullAd", "inmobiOnAdLoadFailed: " + status.getMessage());
            if (Objects.nonNull(listener)) {
                listener.onError(0, "id:" + adSource + ",message:" + status.getMessage());

            }
        }

        @Override
        public void onAdDisplayed(InMobiInterstitial ad, AdMetaInfo info) {
            // canShow is cleared only while the SDK still reports the displayed ad ready; ready is
            // cleared in every case, so isReadyToShow falls back to the SDK checks.
            if (ad.isReady()) {
                canShow = false;
            }
            ready = false;
            Logger.info("ad-InMobiFullAd", "inmobiOnAdDisplayed: ");
            trackShowSuccess();
            if (Objects.nonNull(listener)) {
                listener.onAdShown();
            }
            if (Objects.nonNull(callback)) callback.onAdRegistered(InMobiFullAd.this);
        }

        @Override
        public void onAdDisplayFailed(InMobiInterstitial ad) {
            // A failed display drops both flags and reloads through the show-error hook; listener
            // is not called here.
            canShow = false;
            ready = false;
            Logger.error("ad-InMobiFullAd", "inmobiOnAdDisplayFailed: ");
            trackShowError(0, "InMobiadUnit display failed");
            autoLoadAfterShowError(InMobiFullAd.this);
        }

        @Override
        public void onUserLeftApplication(InMobiInterstitial ad) {
            Logger.info("ad-InMobiFullAd", "inmobiOnUserWillLeaveApplication: ");
        }

        @Override
        public void onAdWillDisplay(InMobiInterstitial ad) {
            Logger.info("ad-InMobiFullAd", "inmobiOnAdWillDisplay: ");
        }

        @Override
        public void onAdDismissed(InMobiInterstitial ad) {
            if (Objects.nonNull(listener)) {
                listener.onAdDismissed();
            }
            // Closing the ad is what starts the next load, through the base class's after-show
            // hook.
            autoLoadAfterShow(InMobiFullAd.this);
        }

        @Override
        public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> map) {
            Logger.info("ad-InMobiFullAd", "inmobiOnAdClicked: ");
            trackClick();
            // A click clears ready, so isReadyToShow no longer returns true from the flag alone.
            ready = false;
            if (Objects.nonNull(listener)) {
                listener.onAdClicked();
            }
        }

        @Override
        public void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> map) {
            Logger.info("ad-InMobiFullAd", "inmobiOnRewardsUnlocked: ");
        }
    };

    /**
     * The id is kept as adSource; it must parse as a long for requestInterstitial to create an ad.
     */
    public InMobiFullAd(Context context, String adId) {
        this.context = context;
        adSource = adId;
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Both an interstitial and canShow are needed; true here only means show was called, and
        // the outcome arrives through onAdDisplayed or onAdDisplayFailed.
        if (interstitial != null && canShow) {
            trackShowInvoke();
            interstitial.show();
            return true;
        }
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_inmobi";
    }

    @Override
    public boolean isReadyToShow() {
        // ready set by a load wins outright; otherwise an unexpired, showable ad also needs the
        // SDK's own isReady and no timed-out transaction.
        if (ready) return true;
        if (isExpired() || !canShow) return false;
        return Objects.nonNull(interstitial) && interstitial.isReady() && !isTransactionTimedOut();
    }

    @Override
    public boolean isLoadingAd() {
        return loading;
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        // Nothing is loaded while an ad is still ready, so repeated calls do not replace it.
        if (ready) {
            return;
        }
        // An expired cache is tracked and the next load is tagged with that cause before
        // reloading.
        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }
        initAndLoad();
    }

    private void initAndLoad() {
        Logger.info("ad-InMobiFullAd", "inmobiLoad: ");

        // Without an app id in resources the load stops here, before loading is set, so
        // isLoadingAd stays as it was.
        if (TextUtils.isEmpty(context.getString(R.string.inmobi_app_id))) {
            Logger.error("ad-InMobiFullAd", "inmobiLoad: InMobi Account ID is empty!!");
            trackLoadFail("InMobi Account Id CANNOT be empty");
            return;
        }

        loading = true;

        // The listener reports an init failure, or starts the request once the SDK is ready.
        InMobiAgent.getInstance().initialize(context, new InMobiInitListener(this));
    }

    /**
     * Requests an interstitial for the numeric placement id; called once the SDK is initialised.
     */
    void requestInterstitial() {
        try {
            // Long.parseLong fails on any non-numeric adSource, for example "abc", and the catch
            // turns that into a reported load failure.
            interstitial = new InMobiInterstitial(context, Long.parseLong(adSource), listener3);
        } catch (NumberFormatException e) {
            loading = false;
            trackLoadFail("InMobi placement id is not a number: " + adSource);
            if (Objects.nonNull(listener)) listener.onError(0, "bad placement id " + adSource);
            return;
        }
        // Load start is tracked only once the interstitial exists; the result comes back through
        // listener3.
        trackLoadStart();
        interstitial.load();
    }
}
