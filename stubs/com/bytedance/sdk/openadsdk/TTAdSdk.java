// Stand-in for the Pangle SDK (open_ad_sdk, an AAR) (not on Maven Central): only the members this app calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

public final class TTAdSdk {
    private static volatile boolean initSuccess;

    private TTAdSdk() {
    }

    public static boolean isInitSuccess() {
        return initSuccess;
    }

    /** Succeeds on the main thread when the config has an app id, else fails. */
    public static void init(Context context, TTAdConfig config, InitCallback callback) {
        TTAdNative.post(() -> {
            if (config == null || TextUtils.isEmpty(config.getAppId())) {
                if (callback != null) callback.fail(4000, "empty app id");
                return;
            }
            initSuccess = true;
            if (callback != null) callback.success();
        });
    }

    public static TTAdManager getAdManager() {
        return new TTAdManager();
    }

    public interface InitCallback {
        void success();

        void fail(int code, String message);
    }
}
