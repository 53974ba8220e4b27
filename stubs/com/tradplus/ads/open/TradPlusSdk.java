// Stand-in for the TradPlus SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.tradplus.ads.open;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class TradPlusSdk {
    private static volatile boolean init;
    private static TradPlusInitListener initListener;

    private TradPlusSdk() {
    }

    public static boolean getIsInit() {
        return init;
    }

    public static void setTradPlusInitListener(TradPlusInitListener listener) {
        initListener = listener;
    }

    public static void initSdk(Activity activity, String appKey) {
        new Handler(Looper.getMainLooper()).post(() -> {
            TradPlusInitListener l = initListener;
            if (TextUtils.isEmpty(appKey)) {
                if (l != null) l.onInitFailed(1, "empty app key");
                return;
            }
            init = true;
            if (l != null) l.onInitSuccess();
        });
    }

    public interface TradPlusInitListener {
        void onInitSuccess();

        default void onInitFailed(int code, String message) {
        }
    }
}
