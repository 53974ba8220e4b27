package app.state;

import android.app.Activity;
import android.content.Intent;

import app.common.AppLifecycleCallbacks;
import app.vpn.VpnUserState;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.stat.StatAgent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.GodActivity;

/**
 * Reports the app's moves between foreground and background as events named after the state, and
 * runs the return-to-app ad for free users while no ad is showing: it is loaded when the app goes
 * to the background and shown (in GodActivity) when the app comes back after the return ad
 * interval.
 */
public class AppStateHandler {
    private static final AppStateHandler instance = new AppStateHandler();

    public static AppStateHandler getInstance() {
        return instance;
    }

    public void onAppStateChanged(Activity activity, String state) {
        StatAgent.onEvent(activity, state);
        if (VpnUserState.isVipActive() || AppLifecycleCallbacks.sAdShowing) {
            return;
        }
        if ("go_to_background".equals(state)) {
            new AdManager2.Builder(activity).setPlacement("load_return_app").build().preloadAds();
        } else if (AppLifecycleCallbacks.getInstance().isSessionExpired()) {
            activity.startActivity(new Intent(activity, GodActivity.class));
        }
    }
}
