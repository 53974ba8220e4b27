package ads.banner;

import com.inmobi.sdk.SdkInitializationListener;

/**
 * Init listener that keeps a reference to the banner it was created for.
 */
public final class InMobiInitCallback implements SdkInitializationListener {

    public final InMobiBannerAd bannerAd;

    public InMobiInitCallback(InMobiBannerAd inMobiBannerAd) {
        bannerAd = inMobiBannerAd;
    }
}
