// Stand-in for the Vungle (Liftoff Monetize) SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.vungle.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** A banner View: load answers onAdLoaded (or a failure); start and impression when attached. */
public class VungleBannerView extends FrameLayout {
    private final BaseAd ad;
    private BannerAdListener adListener;

    public VungleBannerView(Context context, String placementId, VungleAdSize size) {
        super(context);
        ad = new BaseAd(placementId) {
            @Override
            protected BaseAdListener listener() {
                return adListener;
            }
        };
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (adListener != null) {
                    adListener.onAdStart(ad);
                    adListener.onAdImpression(ad);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        setOnClickListener(v -> {
            if (adListener != null) adListener.onAdClicked(ad);
        });
    }

    public void setAdListener(BannerAdListener adListener) {
        this.adListener = adListener;
    }

    public void load(String bidPayload) {
        ad.load(bidPayload);
    }

    public void finishAd() {
        if (adListener != null) adListener.onAdEnd(ad);
    }
}
