// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;
import com.chartboost.sdk.privacy.model.DataUseConsent;

public final class Chartboost {
    private static volatile boolean started;

    private Chartboost() {
    }

    public static void setLoggingLevel(LoggingLevel level) {
    }

    public static boolean isSdkStarted() {
        return started;
    }

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
    }

    /** Starts on the main thread: a null error with id and signature, else a StartError. */
    public static void startWithAppId(Context context, String appId, String appSignature, StartCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSignature)) {
                if (callback != null) callback.onStartCompleted(new StartError(StartError.Code.INVALID_CREDENTIALS));
                return;
            }
            started = true;
            if (callback != null) callback.onStartCompleted(null);
        });
    }
}
