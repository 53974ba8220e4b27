// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

public class BannerAdRequest extends AdRequest {
    BannerAdRequest(String slotId) {
        super(slotId);
    }

    public static class Builder {
        private String slotId;

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder withAdSizes(AdSize... sizes) {
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(slotId);
        }
    }
}
