/*
 * Runs when the IronSource SDK finishes initializing: it marks the owner as showable and starts an
 * interstitial load, whose outcome reaches the listener IronSourceFullAd registered beforehand.
 */
package ad.fullscreen;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.InitializationListener;

public final class IronSourceInitListener implements InitializationListener {
    public final IronSourceFullAd owner;

    public IronSourceInitListener(IronSourceFullAd owner) {
        this.owner = owner;
    }

    @Override
    public void onInitializationComplete() {
        owner.canShow = true;
        // Load an interstitial ad
        IronSource.loadInterstitial();

    }
}
