package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import account.UserInfo;
import account.VipInfo;
import app.common.AdShowPrefs;
import app.common.AppLifecycleCallbacks;
import app.config.RemoteConfigManager;
import app.vpn.VpnUserState;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.stat.StatAgent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.GodActivity;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.MainActivity;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.SubscribeActivityTest;

/**
 * The return-to-app ad (return_ad_interval_sec 2 in the remote config): a free user who leaves the
 * home screen for longer than the interval gets the return ad in GodActivity on coming back, and
 * the next one loads; a return within the interval, or a VIP user, gets none.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Rule
    public final ExternalResource userReset = SubscribeActivityTest.userReset(app);

    @Before
    public void setUp() throws Exception {
        // A new process: no screen of an earlier test counts as started, no ad is showing.
        ReflectionHelpers.setField(AppLifecycleCallbacks.getInstance(), "numStarted", 0);
        AppLifecycleCallbacks.sAdShowing = false;
        VpnUserState.userInfo = null;
        File template = File.createTempFile("remote-config", ".json");
        template.deleteOnExit();
        Files.write(template.toPath(), "{\"entries\":{\"return_ad_interval_sec\":\"2\"}}".getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, template.toURI().toString());
        StatAgent.setEventDiagLisenter((context, event) -> events.add(event));
    }

    @After
    public void tearDown() {
        StatAgent.setEventDiagLisenter(null);
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
        AdShowPrefs.putBoolean(app, "agree_privacy", false);
    }

    /** Accepts the terms on the home screen, leaves it for awayMillis and comes back; answers the screen the app opened then. */
    private Intent leaveAndComeBack(UserInfo user, long awayMillis) throws Exception {
        try (ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup()) {
            home.get().findViewById(R.id.btn_agree_privacy).performClick();
            for (int i = 0; i < 100 && !"2".equals(RemoteConfigManager.getInstance().getOnlineString("return_ad_interval_sec")); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            if (user != null) {
                VpnUserState.saveUserInfo(app, user, false);
                VpnUserState.userInfo = user;
            }
            home.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(awayMillis);
            shadowOf(app).clearNextStartedActivities();
            home.restart().start().resume();
            return shadowOf(app).getNextStartedActivity();
        }
    }

    @Test
    public void freeUserBackAfterTheIntervalSeesTheReturnAdAndTheNextLoads() throws Exception {
        Intent god = leaveAndComeBack(null, 2200);
        assertEquals(GodActivity.class.getName(), god.getComponent().getClassName());

        events.clear();
        GodActivity host = Robolectric.buildActivity(GodActivity.class, god).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, Collections.frequency(events, "ad_show_success_all"));
        assertTrue("closes with the ad", host.isFinishing());
        assertTrue("the next return ad is loaded", AdConfigManager.adInstances.get("return-open-admob").isReadyToShow());
    }

    @Test
    public void returnWithinTheIntervalOrAVipUserGetsNoAd() throws Exception {
        assertNull(leaveAndComeBack(null, 0));

        VipInfo vip = new VipInfo();
        vip.setType("sub");
        vip.setExpireTime(System.currentTimeMillis() + 86400000L);
        UserInfo user = new UserInfo();
        user.userId = 9;
        user.setVipInfo(vip);
        assertNull(leaveAndComeBack(user, 2200));
    }
}
