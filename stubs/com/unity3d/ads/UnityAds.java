// Stand-in for the Unity Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public static final UnityAds INSTANCE = new UnityAds();
    private static volatile boolean initialized;
    private static final Set<String> loaded = new HashSet<>();

    private UnityAds() {
    }

    public enum UnityAdsInitializationError { INTERNAL_ERROR, INVALID_ARGUMENT, AD_BLOCKER_DETECTED }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, INTERNAL_ERROR, INVALID_ARGUMENT, NO_FILL, TIMEOUT }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, VIDEO_PLAYER_ERROR, INVALID_ARGUMENT, NO_CONNECTION, ALREADY_SHOWING, INTERNAL_ERROR }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        post(() -> {
            if (TextUtils.isEmpty(gameId)) {
                if (listener != null) listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "empty game id");
                return;
            }
            initialized = true;
            if (listener != null) listener.onInitializationComplete();
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        post(() -> {
            if (!initialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "not initialized");
            } else if (TextUtils.isEmpty(placementId)) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INVALID_ARGUMENT, "empty placement id");
            } else {
                synchronized (loaded) {
                    loaded.add(placementId);
                }
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    /** Shows a loaded placement: start, complete(COMPLETED); else a NOT_READY failure. */
    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        post(() -> {
            boolean ready;
            synchronized (loaded) {
                ready = loaded.remove(placementId);
            }
            if (!ready) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "placement not loaded");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
