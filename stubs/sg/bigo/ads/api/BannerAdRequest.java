// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

public class BannerAdRequest extends AdRequest {
    private final AdSize[] sizes;

    BannerAdRequest(String slotId, AdSize[] sizes) {
        super(slotId);
        this.sizes = sizes;
    }

    public AdSize[] getAdSizes() {
        return sizes;
    }

    public static class Builder {
        private String slotId;
        private AdSize[] sizes = {AdSize.BANNER};

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public Builder withAdSizes(AdSize... sizes) {
            this.sizes = sizes;
            return this;
        }

        public BannerAdRequest build() {
            return new BannerAdRequest(slotId, sizes);
        }
    }
}
