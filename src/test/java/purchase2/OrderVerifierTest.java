package purchase2;

import static app.vpn.UrlEngineProbe.useServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import account.UserInfo;

import app.vpn.VpnUserState;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.SubscribeActivityTest;

import com.android.billingclient.api.Purchase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * Order verification of a store purchase against the loopback stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderVerifierTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Rule
    public final ExternalResource user = SubscribeActivityTest.userReset(context);

    @Before
    public void setUp() throws Exception {
        server = new ApiServer(context);
        useServers(context, ApiServer.VERIFY_PATH, server);
        useServers(context, ApiServer.STATUS_PATH, server);
        UserInfo user = new UserInfo();
        user.userId = 42;
        user.token = "user-token-42";
        VpnUserState.userInfo = user;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Verification outcome: the failure cause, or -1 for success. */
    private static final class Outcome implements OrderVerifyListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile int result = Integer.MIN_VALUE;

        @Override
        public void onVerifyFailed(int cause) {
            result = cause;
            done.countDown();
        }

        @Override
        public boolean hasPendingOrder(String orderId) {
            return false;
        }

        @Override
        public boolean canRetry(int failTimes, int maxRetryTimes) {
            return false;
        }

        @Override
        public void onSuccess() {
            result = -1;
            done.countDown();
        }
    }

    private PurchaseData purchase(String token, int storeState) throws Exception {
        JSONObject json = new JSONObject()
                .put("orderId", "GPA.0000-" + token)
                .put("packageName", context.getPackageName())
                .put("productId", "sub_1_month_intro_2")
                .put("purchaseTime", 1700000000000L)
                .put("purchaseState", storeState)
                .put("purchaseToken", token)
                .put("acknowledged", true)
                .put("autoRenewing", true);
        return new PurchaseData(new Purchase(json.toString(), "signature"));
    }

    private int verify(Context ctx, PurchaseData data) throws Exception {
        Outcome outcome = new Outcome();
        OrderVerifier.getInstance().verifyOrder(ctx, data, outcome);
        long end = System.currentTimeMillis() + 10000;
        while (!outcome.done.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("no verification result");
        }
        return outcome.result;
    }

    @Test
    public void anOrderTheServerVerifiesMakesTheUserVip() throws Exception {
        server.markPaid("token-paid");

        assertEquals(-1, verify(context, purchase("token-paid", 0)));

        assertTrue(VpnUserState.isVipActive());
        assertEquals(10, VpnUserState.userInfo.getVipInfo().getVipLevel());
        assertEquals(1, server.calls(ApiServer.VERIFY_PATH));
    }

    @Test
    public void anOrderRejectedWithCode3IsBlacklistedAndNeverSentAgain() throws Exception {
        assertEquals(6, verify(context, purchase("token-forged", 0)));
        assertEquals(7, verify(context, purchase("token-forged", 0)));

        assertEquals(1, server.calls(ApiServer.VERIFY_PATH));
        assertFalse(VpnUserState.isVipActive());
    }

    @Test
    public void ordersFailingTheLocalChecksNeverReachTheServer() throws Exception {
        assertEquals("no context", 7, verify(null, purchase("token-a", 0)));
        assertEquals("no token", 2, verify(context, purchase("", 0)));
        assertEquals("pending at the store", 3, verify(context, purchase("token-pending", 4)));

        assertEquals(0, server.calls(ApiServer.VERIFY_PATH));
        assertFalse(VpnUserState.isVipActive());
    }
}
