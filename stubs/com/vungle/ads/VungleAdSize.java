// Stand-in for the Vungle (Liftoff Monetize) SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.vungle.ads;

public final class VungleAdSize {
    public static final VungleAdSize BANNER = new VungleAdSize(320, 50);
    public static final VungleAdSize MREC = new VungleAdSize(300, 250);
    private final int width;
    private final int height;

    private VungleAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
