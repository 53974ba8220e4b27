package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VIP comes from the VipInfo expiry, survives the Gson user.dat round trip, and the server's
 * order-verification reply parses straight into VipInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    private static UserInfo userExpiringIn(long millis) {
        VipInfo vip = new VipInfo();
        vip.setType("sub");
        vip.setExpireTime(System.currentTimeMillis() + millis);
        UserInfo user = new UserInfo();
        user.userId = 42;
        user.token = "t";
        user.setVipInfo(vip);
        return user;
    }

    @Test
    public void vipOnlyUntilExpiry() {
        assertTrue(userExpiringIn(60_000).isVip());
        assertFalse(userExpiringIn(-1).isVip());
        assertFalse(new UserInfo().isVip());

        UserInfo downgraded = userExpiringIn(60_000);
        downgraded.getVipInfo().setExpireTime(0);   // what an expired reward does
        assertFalse(downgraded.isVip());
    }

    @Test
    public void userDatRoundTripKeepsVipState() {
        UserInfo user = userExpiringIn(3_600_000);
        user.getVipInfo().setAutoRenew(true);
        user.getVipInfo().refresh();

        UserInfo read = new Gson().fromJson(new Gson().toJson(user), UserInfo.class);

        assertTrue(read.isVip());
        assertEquals(42, read.userId);
        assertTrue(read.getVipInfo().isAutoRenew());
        assertEquals("auto_renew", read.getVipInfo().getOrderStatus());
        assertEquals("sub", read.getVipInfo().type);
    }

    @Test
    public void orderReplyParsesIntoVipInfo() {
        long expire = System.currentTimeMillis() + 86_400_000L;
        String data = "{\"product_id\":\"vip_1m\",\"expire_at_ms\":" + expire + ",\"effective_at_ms\":1000,"
                + "\"auto_renew_status\":0,\"in_grace_period\":0,\"is_trial\":1,\"is_renewal\":1,"
                + "\"platform\":1,\"order_id\":\"GPA.1\",\"level\":2,\"user_id\":42}";

        VipInfo vip = new Gson().fromJson(data, VipInfo.class);
        vip.setType("sub");
        vip.refresh();

        assertTrue(vip.isVip());
        assertTrue(vip.isRenewal());
        assertFalse(vip.isAutoRenew());
        assertEquals("trial", vip.vipCategory);
        assertEquals("cancelled", vip.getOrderStatus());
        assertEquals(2, vip.getVipLevel());
        assertEquals(1, vip.getOrderSource());
        assertEquals(expire - 1000, vip.getExpireTime() - vip.getEffectiveTime());
    }
}
