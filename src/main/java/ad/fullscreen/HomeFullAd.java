/*
 * Stands for a full-screen home ad held by a separate activity: showing it means launching
 * HomeAdActivity with this ad id as the "home_ad_id" extra, and hasCachedAd reports whether that
 * launch went through.
 */
package ad.fullscreen;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import app.ad2.NativeHomeAd;

public class HomeFullAd extends NativeHomeAd {

    public HomeFullAd(Context context, String adId) {
        super(context, adId);
    }

    public HomeFullAd(Context context, String adId, String contentId) {
        super(context, adId, contentId);
    }

    @Override
    public boolean hasCachedAd() {
        Intent intent = new Intent(context, HomeAdActivity.class);
        // The launch uses a plain Context, which Android only allows with NEW_TASK; without the
        // flag startActivity throws and this returns false.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("home_ad_id", getAdId());
        try {
            trackShowInvoke();
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public String getFormatPlatform() {
        return "full_home";
    }

    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
    }
}
