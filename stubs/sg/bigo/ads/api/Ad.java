// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

import android.os.Handler;
import android.os.Looper;

/** Shared body of the Bigo formats: a bid, an interaction listener, expiry and destroy. */
public abstract class Ad {
    private static final long EXPIRE_MS = 60 * 60 * 1000L;
    private final long loadedAt = System.currentTimeMillis();
    private final AdBid bid = new AdBid(0.0);
    protected AdInteractionListener interactionListener;
    protected boolean destroyed;

    public AdBid getBid() {
        return bid;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public boolean isExpired() {
        return destroyed || System.currentTimeMillis() - loadedAt > EXPIRE_MS;
    }

    public void destroy() {
        destroyed = true;
        interactionListener = null;
    }

    protected static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A full-screen show: opened, impression, closed. */
    protected void showFullScreen() {
        post(() -> {
            AdInteractionListener l = interactionListener;
            if (l == null) return;
            if (isExpired()) {
                l.onAdError(new AdError(1004, "ad expired or destroyed"));
                return;
            }
            l.onAdOpened();
            l.onAdImpression();
            if (l instanceof SplashAdInteractionListener) ((SplashAdInteractionListener) l).onAdFinished();
            l.onAdClosed();
        });
    }
}
