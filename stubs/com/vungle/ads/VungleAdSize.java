// Stand-in for the Vungle (Liftoff Monetize) SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.vungle.ads;

public final class VungleAdSize {
    public static final VungleAdSize BANNER = new VungleAdSize();
    public static final VungleAdSize MREC = new VungleAdSize();

    private VungleAdSize() {
    }
}
