package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import account.UserInfo;
import account.VipInfo;

import app.vpn.VpnUserState;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The old premium screen on the unpaid Play Billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource user = SubscribeActivityTest.userReset(app);

    private PremiumActivity open(UserInfo user) {
        VpnUserState.userInfo = user;
        if (user != null) {
            VpnUserState.saveUserInfo(app, user, false);
        }
        Intent intent = new Intent(app, PremiumActivity.class).putExtra("source", "test");
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static UserInfo user(VipInfo vip) {
        UserInfo user = new UserInfo();
        user.userId = 5;
        user.token = "user-token-5";
        user.setVipInfo(vip);
        return user;
    }

    @Test
    public void aPayTapWhileTheStoreIsUnavailableEndsUnpaid() {
        PremiumActivity activity = open(user(null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_purchase).getVisibility());

        activity.findViewById(R.id.tv_pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.tips_biiling_service_not_ready), ShadowToast.getTextOfLatestToast());
        assertNull("no verify_result without a verified purchase", shadowOf(activity).getResultIntent());
    }

    @Test
    public void aPayTapWithoutAnActivatedUserAsksToWait() {
        PremiumActivity activity = open(null);

        activity.findViewById(R.id.tv_pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.tips_not_activated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSubscriberSeesTheSubscriptionInsteadOfTheOffer() {
        VipInfo vip = new VipInfo();
        vip.setExpireTime(System.currentTimeMillis() + 86400000L);
        vip.setAutoRenew(false);
        PremiumActivity activity = open(user(vip));

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_purchase).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_vip_info).getVisibility());
        assertEquals("OFF", ((TextView) activity.findViewById(R.id.tv_renew)).getText().toString());
    }
}
