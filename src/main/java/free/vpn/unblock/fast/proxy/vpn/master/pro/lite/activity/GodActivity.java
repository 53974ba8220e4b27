package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import android.os.Bundle;

import ad.AdListenerAdapter;
import ad.BaseAd;

import co.mellevel.lib.ad.AdShow;

/**
 * Screen without a layout that hosts the return-to-app ad: AppStateHandler starts it when the app
 * comes back, it shows the ad of the show_return_app timing (AdShow then loads the next one) and
 * closes with the ad, or at once when none is ready. AppLifecycleCallbacks does not count its
 * pauses as the app leaving the foreground.
 */
public class GodActivity extends BaseActivity {

    @Override
    int getLayoutId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseAd ad = new AdShow.Builder(this).withPlacements("show_return_app").build().show();
        if (ad == null) {
            finish();
            return;
        }
        ad.setActivity(this);
        ad.setListener(new AdListenerAdapter() {
            @Override
            public void onAdDismissed() {
                finish();
            }

            @Override
            public void onAdFailed(BaseAd adInfo, String error) {
                finish();
            }
        });
        if (!ad.hasCachedAd()) {
            finish();
        }
    }
}
