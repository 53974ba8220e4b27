/*
 * Shows banner ads in an activity's banner_container while the activity is alive. The constructor
 * registers the controller as a lifecycle observer and hands it to a new BannerAdAgent as its
 * AdCallback. Placement checks and ad attachment go through AdHelper. The placement id depends on
 * whether the app's pause time is still unset. On destroy the controller unregisters and drops the
 * activity, after which ad events are refused and removeBanner does nothing.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ad;

import app.util.Logger;

import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import ad.BaseAd;

import co.mellevel.lib.ad.AdCallback;
import co.mellevel.lib.ad.AdHelper;
import co.mellevel.lib.ad.BannerAdAgent;

import app.common.AppLifecycleCallbacks;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

public class ActivityBannerController implements AdCallback, LifecycleObserver {

    private AppCompatActivity activity = null;

    public ActivityBannerController(AppCompatActivity appCompatActivity) {
        Logger.info("BannerController", "ActivityBannerController: ");
        activity = appCompatActivity;
        activity.getLifecycle().addObserver(this);
        // The agent is not kept in a field; the controller holds only the activity.
        new BannerAdAgent(appCompatActivity , this);
    }

    @Override
    public boolean isPlacementEnabled(String placement) {
        return AdHelper.canShowAd(this , placement);
    }

    @Override
    public void onAdShown(BaseAd baseAd) {
        AdHelper.attachAd(this , baseAd);
    }

    @Override
    public boolean onAdEvent(final BaseAd baseAd, int priority) {
        Logger.info("BannerController", "displayBannerAd: ");
        if (baseAd != null) {
            Logger.debug("ad-admobBanner", "showBannerAD : " + baseAd.getAdId() + " -- priority : " + priority);
        }
        // After onDestroy the activity is null, so every later ad event returns false.
        if (activity == null) return false;
        return BannerAdAgent.showBannerAd(baseAd , (FrameLayout) activity.findViewById(R.id.banner_container) , priority);
    }

    @Override
    public String getPlacementId() {
        Logger.info("BannerController", "getPlacement: ");
        // The id is "banner_launch" while no pause time is recorded and "banner_return" after one
        // is.
        return AppLifecycleCallbacks.getInstance().isPauseTimeUnset() ?
                "banner_launch" : "banner_return";
    }

    public void removeBanner() {
        Logger.info("BannerController", "removeBanner: ");
        if (activity == null) return;
        // A missing container is tolerated; otherwise every child, and with it any shown banner,
        // is removed.
        FrameLayout frameLayout = activity.findViewById(R.id.banner_container);
        if (frameLayout != null) {
            frameLayout.removeAllViews();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        if (activity != null) {
            activity.getLifecycle().removeObserver(this);
            activity = null;
        }
    }
}
