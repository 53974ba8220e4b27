// Stand-in for the InMobi SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.inmobi.ads;

public class AdMetaInfo {
    private final double bid;

    public AdMetaInfo(double bid) {
        this.bid = bid;
    }

    public double getBid() {
        return bid;
    }
}
