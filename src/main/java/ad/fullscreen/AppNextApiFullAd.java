/*
 * Shows an AppNext API ad by launching AppNextApiAdActivity instead of an SDK interstitial;
 * loading is inherited unchanged from AppNextNativeAd.
 */
package ad.fullscreen;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.AppNextApiAdActivity;

import app.ad2.AppNextNativeAd;

import app.util.Logger;

public class AppNextApiFullAd extends AppNextNativeAd {
    public AppNextApiFullAd(Context context, String adId) {
        super(context, adId);
    }

    /**
     * Starts the activity with the ad id in the api_appnext_ad_id extra. A return of true means
     * startActivity did not throw, not that an ad was displayed.
     */
    @Override
    public boolean hasCachedAd() {
        Logger.debug("TAG-AppNextApiNativeAd", " AppNextApiFullAd show");


        Intent service = new Intent(context, AppNextApiAdActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
        service.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.putExtra("api_appnext_ad_id", getAdId());
        try {
            trackShowInvoke();
            context.startActivity(service);
            return true;
        } catch (Throwable e) {
            Logger.error("TAG-AppNextApiNativeAd", "startActivity: " + e.getMessage());
            return false;
        }
    }

    @Override
    public String getFormatPlatform() {
        return "api_full_appnext";
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
    }

}
