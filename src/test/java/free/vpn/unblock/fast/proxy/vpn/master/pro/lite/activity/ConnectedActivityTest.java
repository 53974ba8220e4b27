package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.config.RemoteConfigManager;
import app.util.KvStoreHolder;
import app.vpn.VpnUserState;

import co.mellevel.lib.ad.AdManager2;
import co.mellevel.lib.stat.StatAgent;

@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void tearDown() {
        StatAgent.setEventDiagLisenter(null);
        KvStoreHolder.getKvStore(app).removeValueForKey("ad_interstitial_ctrl");
        AdManager2.destroyAll();
    }

    /** Opens the connected page after a connect, with the connected ads loaded; answers whether an ad showed. */
    private boolean connectedPageShowsAd(FragmentActivity home) {
        new AdManager2.Builder(home).setPlacement("load_connected").build().preloadAds();
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        Intent intent = new Intent(app, ConnectedActivity.class).putExtra("show_connected_ad", true);
        Robolectric.buildActivity(ConnectedActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return events.contains("ad_show_success_all");
    }

    /** ad_interstitial_ctrl paces the connected interstitial: one show per interval_sec, day_max_show_count a day. */
    @Test
    public void connectedInterstitialKeepsTheIntervalAndTheDayCap() throws Exception {
        // The framework's calendar (DateUtils.isToday) on the wall clock, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        VpnUserState.userInfo = null;
        KvStoreHolder.getKvStore(app).encode("ad_interstitial_ctrl", "{\"interval_sec\":2,\"day_max_show_count\":{\"connected\":2}}");
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RemoteConfigManager.getInstance().setContext(home);
        AdManager2.refreshAds(home, false);
        shadowOf(Looper.getMainLooper()).idle();
        StatAgent.setEventDiagLisenter((context, event) -> events.add(event));

        List<Boolean> shown = new ArrayList<>();
        shown.add(connectedPageShowsAd(home));
        shown.add(connectedPageShowsAd(home));
        Thread.sleep(2100);
        shown.add(connectedPageShowsAd(home));
        Thread.sleep(2100);
        shown.add(connectedPageShowsAd(home));

        assertEquals("first, within the interval, after it, over the day's cap", List.of(true, false, true, false), shown);
    }
}
