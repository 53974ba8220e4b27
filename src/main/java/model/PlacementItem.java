package model;

import ad.BaseAd;

/**
 * One ad of a placement with the number given after it in the config ([name, weight]); the number
 * is the ad's mode (see co.mellevel.lib.ad.config.AdMode).
 */
public class PlacementItem {
    public final BaseAd ad;
    public final int weight;

    public PlacementItem(BaseAd ad, int weight) {
        this.ad = ad;
        this.weight = weight;
    }

    @Override
    public String toString() {
        return String.valueOf(ad);
    }
}
