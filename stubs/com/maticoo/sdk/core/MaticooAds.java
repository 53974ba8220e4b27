// Stand-in for the Maticoo SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.maticoo.sdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.maticoo.sdk.InitConfiguration;

public final class MaticooAds {
    private static volatile boolean init;

    private MaticooAds() {
    }

    public static boolean isInit() {
        return init;
    }

    public static void init(Activity activity, InitConfiguration config, InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config == null || TextUtils.isEmpty(config.getAppKey())) {
                if (callback != null) callback.onFailed(1, "empty app key");
                return;
            }
            init = true;
            if (callback != null) callback.onSuccess();
        });
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
