package co.mellevel.lib.vip.webpay;

import static app.vpn.UrlEngineProbe.useServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import account.UserInfo;

import app.util.KvStoreHolder;
import app.vpn.VpnUserState;
import app.webpay.WebPayJsBridge;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.SubscribeActivity;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.SubscribeActivityTest;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs.SubsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * Web payment from the paywall: the pay page's JS bridge reports success, and the paywall checks
 * the VIP state with the loopback stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPayActivityTest {
    private static final String TEMPLATES = "{\"config1_1\":{\"products\":[{\"id\":\"sub_1_month_intro_2\","
            + "\"purchase_url\":\"https://pay.example.test/checkout?plan=monthly\"}]}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Rule
    public final ExternalResource user = SubscribeActivityTest.userReset(app);

    @Before
    public void setUp() {
        // The remote template config, as the app keeps it after a fetch.
        KvStoreHolder.getKvStore(app).encode("purchase_template_config", TEMPLATES);
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
        KvStoreHolder.getKvStore(app).encode("purchase_template_config", (String) null);
    }

    @Test
    public void aWebPaySuccessFromTheJsBridgeIsVerifiedAndClosesThePaywallPaid() throws Exception {
        server = new ApiServer(app);
        useServers(app, ApiServer.STATUS_PATH, server);
        UserInfo user = new UserInfo();
        user.userId = 42;
        user.token = "user-token-42";
        VpnUserState.userInfo = user;
        SubsUtils.initPaymentSdk(app);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Intent paywallIntent = new Intent(home, SubscribeActivity.class).putExtra("source", "home");
        SubscribeActivity paywall = Robolectric.buildActivity(SubscribeActivity.class, paywallIntent).setup().get();

        paywall.findViewById(R.id.btn_subscribe).performClick();
        Intent payPage = shadowOf(paywall).getNextStartedActivity();
        assertEquals(WebPayActivity.class.getName(), payPage.getComponent().getClassName());
        assertEquals("https://pay.example.test/checkout?plan=monthly&sid=109&uid=42", payPage.getStringExtra("url"));

        WebPayActivity payActivity = Robolectric.buildActivity(WebPayActivity.class, payPage).setup().get();
        server.markVip(42);
        new WebPayJsBridge(payActivity).callPurchaseSucc("order-7");
        assertTrue(payActivity.isFinishing());

        long end = System.currentTimeMillis() + 10000;
        while (!paywall.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the paywall closed", paywall.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(paywall).getResultCode());
        assertTrue(VpnUserState.isVipActive());
        assertEquals(1, server.calls(ApiServer.STATUS_PATH));
    }

    @Test
    public void leavingThePayPageWithoutPayingReportsAFailure() {
        boolean[] failed = new boolean[1];
        Activity paywall = Robolectric.buildActivity(Activity.class).setup().get();
        WebPayActivity.launch(paywall, "https://pay.example.test/checkout", new app.webpay.PurchaseListener() {
            @Override
            public void onSuccess(String paymentId) {
            }

            @Override
            public void onFailure() {
                failed[0] = true;
            }
        });
        Intent payPage = shadowOf(paywall).getNextStartedActivity();
        WebPayActivity payActivity = Robolectric.buildActivity(WebPayActivity.class, payPage).setup().get();

        payActivity.onBackPressed();

        assertTrue(failed[0]);
        assertTrue(payActivity.isFinishing());
    }
}
