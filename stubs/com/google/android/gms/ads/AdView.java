// Stand-in for Google Mobile Ads (play-services-ads, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.internal.FullScreenAd;

/** A banner: loadAd answers onAdLoaded then onAdImpression, or onAdFailedToLoad without a unit id. */
public class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener paidListener;
    private boolean loading;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidListener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        FullScreenAd.post(() -> {
            loading = false;
            if (destroyed || adListener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                adListener.onAdFailedToLoad(FullScreenAd.emptyUnitIdError());
                return;
            }
            adListener.onAdLoaded();
            adListener.onAdImpression();
            if (paidListener != null) {
                paidListener.onPaidEvent(new AdValue(0, "USD", 0));
            }
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }

    public void pause() {
    }

    public void resume() {
    }
}
