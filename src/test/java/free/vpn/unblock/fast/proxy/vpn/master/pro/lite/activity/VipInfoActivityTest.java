package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import static app.vpn.UrlEngineProbe.useServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import account.UserInfo;

import app.common.AdShowPrefs;
import app.vpn.VpnUserState;
import app.webpay.VipStateTask;

import co.mellevel.lib.VpnAgentTest;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ApiServer;

/**
 * The VIP info screen, for a free user and for one the stand-in API server reports as VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class VipInfoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Rule
    public final ExternalResource user = SubscribeActivityTest.userReset(app);

    @After
    public void tearDown() throws Exception {
        if (server != null) server.close();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aFreeUserIsOfferedThePaywallAndTheInfoScreenShowsNoSubscription() {
        UserInfo user = new UserInfo();
        user.userId = 42;
        VpnUserState.userInfo = user;
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();

        SubscribeActivity.launchSubscribe(home, "home", 3);

        assertEquals(SubscribeActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        VipInfoActivity info = Robolectric.buildActivity(VipInfoActivity.class).setup().get();
        assertEquals("", text(info, R.id.tv_info_value_1));
        assertEquals("", text(info, R.id.tv_info_value_2));
    }

    /**
     * A user the stand-in marks VIP accepts the terms: once the start's status call answers, the
     * home icons turn VIP, and Premium opens the VIP info screen.
     */
    @Test
    public void aVipUsersPremiumButtonOpensTheVipInfoScreen() throws Exception {
        VpnAgentTest.freshSettings(app);
        UserInfo user = new UserInfo();
        user.userId = 42;
        user.token = "user-token-42";
        VpnUserState.saveUserInfo(app, user, false);
        server = new ApiServer(app);
        useServers(app, ApiServer.STATUS_PATH, server);
        server.markVip(42);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity home = controller.get();
            home.findViewById(R.id.btn_agree_privacy).performClick();
            ImageView left = home.findViewById(R.id.vip_connect_one_icon);
            for (int i = 0; i < 200 && shadowOf(left.getDrawable()).getCreatedFromResId() != R.drawable.ic_status_left_vip; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(R.drawable.ic_status_left_vip, shadowOf(left.getDrawable()).getCreatedFromResId());

            home.findViewById(R.id.btn_premium).performClick();
            assertEquals(VipInfoActivity.class.getName(),
                    shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        } finally {
            AdShowPrefs.putBoolean(app, "agree_privacy", false);
            VpnUserState.clearServerLists();
        }
    }

    @Test
    public void aVipStatusFromTheServerTurnsTheVipScreenOn() throws Exception {
        server = new ApiServer(app);
        useServers(app, ApiServer.STATUS_PATH, server);
        server.markVip(42);
        UserInfo user = new UserInfo();
        user.userId = 42;
        user.token = "user-token-42";
        VpnUserState.userInfo = user;

        CountDownLatch done = new CountDownLatch(1);
        boolean[] vip = new boolean[1];
        VipStateTask.start(app, new VipStateTask.Callback2() {
            @Override
            public void onFailure() {
                done.countDown();
            }

            @Override
            public void onSuccess() {
                vip[0] = true;
                done.countDown();
            }
        });
        assertTrue("status answered", done.await(10, TimeUnit.SECONDS));
        assertTrue(vip[0]);

        VipInfoActivity info = Robolectric.buildActivity(VipInfoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String expiry = new SimpleDateFormat("MMM d, yyyy", Locale.US)
                .format(VpnUserState.userInfo.getVipInfo().getExpireTime());
        assertEquals(expiry, text(info, R.id.tv_info_value_1));
        assertEquals("ON", text(info, R.id.tv_info_value_2));
    }
}
