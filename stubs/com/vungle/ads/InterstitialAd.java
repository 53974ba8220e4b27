// Stand-in for the Vungle (Liftoff Monetize) SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.vungle.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd {
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId, AdConfig config) {
        super(placementId);
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    protected BaseAdListener listener() {
        return adListener;
    }

    /** Plays a loaded ad: start, impression, end. */
    public void play(Context context) {
        post(() -> {
            InterstitialAdListener l = adListener;
            if (!loaded) {
                if (l != null) l.onAdFailedToPlay(this, new VungleError(210, "ad not loaded"));
                return;
            }
            loaded = false;
            if (l != null) {
                l.onAdStart(this);
                l.onAdImpression(this);
                l.onAdEnd(this);
            }
        });
    }
}
