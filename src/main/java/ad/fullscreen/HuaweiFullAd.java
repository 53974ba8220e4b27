/*
 * Wraps a Huawei interstitial. The constructor creates the InterstitialAd with a HuaweiAdListener,
 * and initMainHandler or an expired cache recreates it before loading. HuaweiAdListener reports
 * results, stores failure timestamps in AdCache, and retries some codes up to loadRetryCount.
 * isFullScreen compares those timestamps with lock durations from remote config. Loading state
 * comes from the SDK's isLoading rather than from a field.
 */
package ad.fullscreen;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.InterstitialAd;

import ad.BaseAd;

import app.ads.AdCache;
import app.config.RemoteConfigManager;
import app.util.Logger;

import co.mellevel.lib.ad.AdConfigManager;

import org.json.JSONObject;

public class HuaweiFullAd extends BaseAd {

    /**
     * Created in the constructor and only replaced afterwards, so it is never null once
     * construction finishes.
     */
    private InterstitialAd ad;

    public HuaweiFullAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
        createAd();
    }

    /**
     * Each call replaces ad with a fresh object and listener, discarding any loaded ad.
     */
    private void createAd() {
        ad = new InterstitialAd(context);
        ad.setAdId(adSource);
        ad.setAdListener(new HuaweiAdListener());
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        if (ready) {
            return;
        }
        createAd();
        ensureMainHandler();
    }

    /**
     * Checks only the SDK's isLoaded before showing. It sets setFinishOnStop(true) first, and any
     * Throwable makes it return false.
     */
    @Override
    public boolean hasCachedAd() {
        if (ad == null || !ad.isLoaded()) {
            return false;
        }

        try {
            trackShowInvoke();
            AdConfigManager.getInstance(context).setFinishOnStop(true);
            ad.show((Activity) activityRef.get());
            return true;
        } catch (Throwable e) {
            return false;
        }

    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public String getFormatPlatform() {
        return "full_huawei";
    }

    /**
     * Returns true while a recent failure is still locked. Example: with lock_secs_no_fill 60 and
     * a no-fill stored 45 s ago, diffTime is 45,000 ms and countTime 45, and 45 < 60 gives true.
     * At 61 s the code falls through to the internal-error check. Missing config or zero lock
     * seconds give false.
     */
    @Override
    public boolean isFullScreen() {
        JSONObject limitsObj = RemoteConfigManager.getInstance().getOnlineJsonOnly("ad_load_error_limits");
        if (limitsObj != null) {
            JSONObject limitAdmobObject = limitsObj.optJSONObject("admob");
            if (limitAdmobObject != null) {
                int LoadFailedCount = limitAdmobObject.optInt("lock_secs_no_fill", 0);

                // time of the last failure, stored per error code ("/3" no fill, "/0" internal error)
                long key = AdCache.getLong(context, getAdId() + "/3");

                // A stored time at or after now skips this lock.
                if (System.currentTimeMillis() > key) {
                    long diffTime = System.currentTimeMillis() - key;

                    long countTime = diffTime / 1000;

                    if (countTime < LoadFailedCount) {
                        return true;
                    }
                }

                // The same rule applies to internal errors, using lock_secs_internal_error and the
                // "/0" key.
                int internalErrorLockSecs = limitAdmobObject.optInt("lock_secs_internal_error", 0);
                long internalErrorKey = AdCache.getLong(context, getAdId() + "/0");
                if (System.currentTimeMillis() > internalErrorKey
                        && (System.currentTimeMillis() - internalErrorKey) / 1000 < internalErrorLockSecs) {
                    return true;
                }

            }
        }
        return false;
    }

    @Override
    public boolean isReadyToShow() {
        if (ready) {
            return true;
        }
        if (ad != null && ad.isLoaded() && !isExpired() && !isTransactionTimedOut()) {

            return true;
        }
        return false;
    }

    /**
     * Reads the SDK's own loading state, so this class keeps no loading field.
     */
    @Override
    public boolean isLoadingAd() {
        return ad != null && ad.isLoading();
    }

    /**
     * Returns while an ad is on screen. An expired ad is replaced through createAd before loading;
     * otherwise loadAd is issued on the existing object. Any Throwable is swallowed.
     */
    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (ready) {
            return;
        }
        try {
            if (isExpired()) {
                trackCacheExpired();
                createAd();
                setSourceTag("auto_load_after_expired");
            }
            listener = null;
            Logger.warn("ad-HWFull", "load %s ad, id %s, placement %s", getFormatPlatform(), getAdId(), getPlacementName());
            AdParam param = new AdParam.Builder().build();
            ad.loadAd(param);
            trackLoadStart();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A single instance is attached by each createAd call.
     */
    private final class HuaweiAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            Logger.warn("ad-HWFull", "close ad");
            ready = false;
            if (listener != null) {
                listener.onAdDismissed();
            }


        }

        @Override
        public void onAdFailed(int errorCode) {
            Logger.error("ad-HWFull", "load ad error: " + errorCode + " adId: " + getAdId());
            if (listener != null) {
                listener.onError();
            }
            if (callback != null) {
                callback.onAdUnregistered(HuaweiFullAd.this);
            }
            trackLoadFail(String.valueOf(errorCode));
            // No-fill (3) and internal (0) errors are remembered for the lock isFullScreen applies.
            if (errorCode == 3 || errorCode == 0) {
                AdCache.putLong(context, getAdId() + "/" + errorCode, System.currentTimeMillis());
            }
            // retry on network error or internal error
            if ((errorCode == 2 || errorCode == 0)
                    && retryCount < loadRetryCount) {
                // Example: with loadRetryCount 3, up to three retries follow consecutive code 2 or
                // 0 failures; onAdLoaded resets the count.
                retryCount++;
                ensureMainHandler();
            }
        }

        @Override
        public void onAdLeave() {
            Logger.warn("ad-HWFull", "leave ad");
            // Leaving the application is what gets counted as the click.
            trackClick();
            if (listener != null) {
                listener.onLeftApplication();
            }
        }

        @Override
        public void onAdLoaded() {
            Logger.warn("ad-HWFull", "load ad success");

            trackLoaded();
            retryCount = 0;
            /*
              加载成功之后回调
             */
            if (listener != null) {
                listener.onAdLoaded();
            }
            if (callback != null) {
                callback.onAdUpdated(HuaweiFullAd.this);
            }
        }

        @Override
        public void onAdOpened() {
            // Opening is treated as the impression: it tracks the show and sets ready before
            // listener and callback are notified.
            trackShowSuccess();
            ready = true;
            Logger.warn("ad-HWFull", "show ad");
            if (listener != null) {
                listener.onAdShown();
            }
            if (callback != null) {
                callback.onAdRegistered(HuaweiFullAd.this);
            }

        }
    }
}
