// Stand-in for the Yandex Mobile Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.yandex.mobile.ads.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.function.Consumer;
import java.util.function.Supplier;

/** Stand-in helper: answers a load on the main thread with a new ad, or error 2 without a unit id. */
public final class StandInLoader {
    private StandInLoader() {
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static <T> void answer(AdRequestConfiguration cfg, Supplier<T> ad, Consumer<T> loaded, Consumer<AdRequestError> failed) {
        post(() -> {
            if (cfg == null || TextUtils.isEmpty(cfg.getAdUnitId())) {
                failed.accept(new AdRequestError(AdRequestError.CODE_INVALID_REQUEST, "empty ad unit id"));
            } else {
                loaded.accept(ad.get());
            }
        });
    }
}
