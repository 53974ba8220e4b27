// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

import android.text.TextUtils;

import java.util.function.Supplier;

/** Shared body of the Bigo loaders: answers the listener with a new ad, or an error without a slot id. */
public abstract class AdLoader<T extends Ad, R extends AdRequest> {
    private final AdLoadListener<T> listener;
    private final Supplier<T> factory;

    protected AdLoader(AdLoadListener<T> listener, Supplier<T> factory) {
        this.listener = listener;
        this.factory = factory;
    }

    public void loadAd(R request) {
        Ad.post(() -> {
            if (listener == null) return;
            if (request == null || TextUtils.isEmpty(request.getSlotId())) {
                listener.onError(new AdError(1001, "empty slot id"));
            } else {
                listener.onAdLoaded(factory.get());
            }
        });
    }
}
