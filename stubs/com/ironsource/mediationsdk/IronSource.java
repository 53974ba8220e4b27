// Stand-in for the IronSource mediation SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

/** One interstitial at a time, as in the SDK: loadInterstitial readies it, showInterstitial plays it. */
public final class IronSource {
    private static volatile boolean initialized;
    private static volatile boolean interstitialReady;
    private static LevelPlayInterstitialListener interstitialListener;

    private IronSource() {
    }

    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void setConsent(boolean consent) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static void setUserId(String userId) {
    }

    public static String getAdvertiserId(Context context) {
        return "";
    }

    public static void init(Activity activity, String appKey, InitializationListener listener, AD_UNIT... units) {
        post(() -> {
            if (TextUtils.isEmpty(appKey)) return;
            initialized = true;
            if (listener != null) listener.onInitializationComplete();
        });
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void loadInterstitial() {
        post(() -> {
            LevelPlayInterstitialListener l = interstitialListener;
            if (!initialized) {
                if (l != null) l.onAdLoadFailed(new IronSourceError(508, "init not completed"));
                return;
            }
            interstitialReady = true;
            if (l != null) l.onAdReady(new AdInfo("ironsource", "0"));
        });
    }

    public static void showInterstitial() {
        post(() -> {
            LevelPlayInterstitialListener l = interstitialListener;
            if (!interstitialReady) {
                if (l != null) l.onAdShowFailed(new IronSourceError(509, "no ads to show"), null);
                return;
            }
            interstitialReady = false;
            AdInfo info = new AdInfo("ironsource", "0");
            if (l != null) {
                l.onAdOpened(info);
                l.onAdShowSucceeded(info);
                l.onAdClosed(info);
            }
        });
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
