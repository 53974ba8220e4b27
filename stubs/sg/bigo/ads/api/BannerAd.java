// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class BannerAd extends Ad {
    private final View view;

    BannerAd(Context context) {
        view = new FrameLayout(context);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (interactionListener != null) interactionListener.onAdImpression();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public View adView() {
        return destroyed ? null : view;
    }
}
