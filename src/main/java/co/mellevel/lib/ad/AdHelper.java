/*
 * Static helpers: canShowAd always returns true and attachAd does nothing, whatever the arguments.
 */
package co.mellevel.lib.ad;

import ad.BaseAd;

public abstract class AdHelper {
    public static boolean canShowAd(AdCallback callback, String callingTag) {
        return true;
    }

    public static void attachAd(AdCallback callback, BaseAd ad) {

    }
}
