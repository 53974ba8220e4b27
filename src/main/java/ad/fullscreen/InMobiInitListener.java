/*
 * Bridges InMobiAgent's initialization callback back into one InMobiFullAd: a non-null Error ends
 * that ad's pending load with tracking, a listener error and the auto-reload hook, and a null one
 * continues into requestInterstitial.
 */
package ad.fullscreen;

import com.inmobi.sdk.SdkInitializationListener;

import java.util.Objects;

/**
 * Reports InMobi initialization failure to its owner; on success the owner requests its ad.
 */
public final class InMobiInitListener implements SdkInitializationListener {
    public final InMobiFullAd owner;

    public InMobiInitListener(InMobiFullAd owner) {
        this.owner = owner;
    }

    @Override
    public void onInitializationComplete(Error error) {
        if (Objects.nonNull(error)) {
            owner.loading = false;
            owner.trackLoadFail("InMobi SDK failed to initialize");
            if (Objects.nonNull(owner.listener)) owner.listener.onError(0, "InMobi SDK failed to initialize");
            owner.onAutoLoadAfterFailed(owner);
        } else {
            owner.requestInterstitial();
        }
    }
}
