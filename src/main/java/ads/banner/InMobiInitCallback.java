package ads.banner;

import com.inmobi.sdk.SdkInitializationListener;

/**
 * Init listener that keeps a reference to the banner it was created for, and loads it (or reports
 * the failure) once the SDK has started.
 */
public final class InMobiInitCallback implements SdkInitializationListener {

    public final InMobiBannerAd bannerAd;

    public InMobiInitCallback(InMobiBannerAd inMobiBannerAd) {
        bannerAd = inMobiBannerAd;
    }

    @Override
    public void onInitializationComplete(Error error) {
        if (error != null) {
            bannerAd.onLoadFailed("InMobi SDK failed to initialize");
        } else {
            bannerAd.requestBanner();
        }
    }
}
