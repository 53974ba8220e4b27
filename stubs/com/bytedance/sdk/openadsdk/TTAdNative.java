// Stand-in for the Pangle SDK (open_ad_sdk, an AAR) (not on Maven Central): only the members this app calls.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

/** Each load answers on the main thread with a new ad, or onError(40006) without a code id. */
public class TTAdNative {
    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static boolean bad(AdSlot slot, ErrorListener l) {
        if (slot == null || TextUtils.isEmpty(slot.getCodeId())) {
            l.onError(40006, "empty code id");
            return true;
        }
        return false;
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener l) {
        post(() -> {
            if (bad(slot, l)) return;
            l.onFullScreenVideoAdLoad(new TTFullScreenVideoAd());
            l.onFullScreenVideoCached();
        });
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener l) {
        post(() -> {
            if (bad(slot, l)) return;
            TTRewardVideoAd ad = new TTRewardVideoAd();
            l.onRewardVideoAdLoad(ad);
            l.onRewardVideoCached();
            l.onRewardVideoCached(ad);
        });
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener l) {
        post(() -> {
            if (bad(slot, l)) return;
            l.onNativeExpressAdLoad(Collections.singletonList(new TTNativeExpressAd(context)));
        });
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener l) {
        post(() -> {
            if (bad(slot, l)) return;
            l.onFeedAdLoad(Collections.singletonList(new TTFeedAd()));
        });
    }

    public interface ErrorListener {
        void onError(int code, String message);
    }

    public interface FullScreenVideoAdListener extends ErrorListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();

        default void onRewardVideoCached(TTRewardVideoAd ad) {
        }
    }

    public interface NativeExpressAdListener extends ErrorListener {
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener extends ErrorListener {
        void onFeedAdLoad(List<TTFeedAd> ads);
    }
}
