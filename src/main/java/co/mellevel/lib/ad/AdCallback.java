/*
 * Contract for supplying a placement id, checking placement tags, and receiving ad events.
 */
package co.mellevel.lib.ad;

import ad.BaseAd;

public interface AdCallback {
    String getPlacementId();

    boolean isPlacementEnabled(String tag);

    boolean onAdEvent(BaseAd ad, int eventCode);

    void onAdShown(BaseAd ad);
}
