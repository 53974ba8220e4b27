package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import account.UserInfo;
import account.VipInfo;

import app.vpn.VpnUserState;

import config.OnlineConfigHelper;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs.SubsUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import purchase2.PurchaseManager;

/**
 * The template paywall as the home screen opens it, on the unpaid Play Billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource user = userReset(app);

    /** Points VpnUserState at the app before each test; after it, no (VIP) user is left saved or in memory. */
    public static ExternalResource userReset(Context app) {
        return new ExternalResource() {
            @Override
            protected void before() {
                VpnUserState.appContext = app;
            }

            @Override
            protected void after() {
                VpnUserState.saveUserInfo(app, new UserInfo(), false);
                VpnUserState.userInfo = null;
            }
        };
    }

    // What the home screen does at start: paywall config, then the store.
    private Activity startHome() {
        SubsUtils.initPaymentSdk(app);
        PurchaseManager.getInstance().init2(app);
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void homePaywallOpensAndAPurchaseAttemptEndsUnpaid() {
        Activity home = startHome();

        assertTrue(SubscribeActivity.launch(home, "home", 9));
        Intent paywall = shadowOf(home).getNextStartedActivityForResult().intent;
        SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class, paywall).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull("template 1 shows the simple paywall", activity.findViewById(R.id.btn_subscribe));
        activity.findViewById(R.id.btn_subscribe).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.tips_service_not_ready), ShadowToast.getTextOfLatestToast());
        assertFalse(VpnUserState.isVipActive());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void eachTemplateNumberOpensItsView() {
        Activity home = startHome();
        int[][] scenes = {{R.id.purchase_btn, R.id.disclaimer}, {R.id.plan1, R.id.plan2}, {R.id.desc_content, R.id.btn_subscribe}};
        String[] sources = {"server_list", "menu", "vip_server"};
        for (int i = 0; i < sources.length; i++) {
            Intent intent = new Intent(home, SubscribeActivity.class).putExtra("source", sources[i]);
            SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            for (int id : scenes[i]) {
                assertNotNull(sources[i], activity.findViewById(id));
            }
            assertFalse(sources[i], activity.isFinishing());
        }
    }

    @Test
    public void anActiveSubscriberGetsNoPaywall() {
        Activity home = startHome();
        VipInfo vip = new VipInfo();
        vip.setExpireTime(System.currentTimeMillis() + 86400000L);
        vip.setAutoRenew(true);
        vip.setLevel(10);
        vip.setType("sub");
        UserInfo user = new UserInfo();
        user.userId = 7;
        user.setVipInfo(vip);
        VpnUserState.userInfo = user;
        VpnUserState.saveUserInfo(app, user, false);

        OnlineConfigHelper.refreshSceneConfig(app, "home");

        assertFalse(SubscribeActivity.launch(home, "home", 9));
        SubscribeActivity.launchSubscribe(home, "home", 9);
        assertEquals(VipInfoActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
