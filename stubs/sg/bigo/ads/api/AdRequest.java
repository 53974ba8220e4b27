// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads.api;

/** Shared body of the Bigo requests: a slot id. */
public abstract class AdRequest {
    private final String slotId;

    protected AdRequest(String slotId) {
        this.slotId = slotId;
    }

    public String getSlotId() {
        return slotId;
    }
}
