// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

import android.view.View;

import java.util.List;

public class NativeAd extends Ad {
    public String getTitle() {
        return "Ad";
    }

    public String getDescription() {
        return "Sponsored";
    }

    public String getCallToAction() {
        return "Open";
    }

    public String getWarning() {
        return "";
    }

    public String getAdvertiser() {
        return "Advertiser";
    }

    /** Binds the views; an impression is reported once bound, a click when a click view is tapped. */
    public void registerViewForInteraction(NativeAdView adView, MediaView mediaView, AdIconView iconView, AdOptionsView optionsView, List<View> clickViews) {
        if (clickViews != null) {
            for (View v : clickViews) {
                if (v != null) v.setOnClickListener(x -> {
                    if (interactionListener != null) interactionListener.onAdClicked();
                });
            }
        }
        post(() -> {
            if (interactionListener != null) interactionListener.onAdImpression();
        });
    }
}
