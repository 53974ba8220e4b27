// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

public class SplashAdRequest extends AdRequest {
    SplashAdRequest(String slotId) {
        super(slotId);
    }

    public static class Builder {
        private String slotId;

        public Builder withSlotId(String slotId) {
            this.slotId = slotId;
            return this;
        }

        public SplashAdRequest build() {
            return new SplashAdRequest(slotId);
        }
    }
}
