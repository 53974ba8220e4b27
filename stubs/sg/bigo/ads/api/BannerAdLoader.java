// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

import sg.bigo.ads.BigoAdSdk;

public class BannerAdLoader extends AdLoader<BannerAd, BannerAdRequest> {
    BannerAdLoader(AdLoadListener<BannerAd> listener) {
        super(listener, () -> new BannerAd(BigoAdSdk.getContext()));
    }

    public static class Builder {
        private AdLoadListener<BannerAd> listener;

        public Builder withAdLoadListener(AdLoadListener<BannerAd> listener) {
            this.listener = listener;
            return this;
        }

        public BannerAdLoader build() {
            return new BannerAdLoader(listener);
        }
    }
}
