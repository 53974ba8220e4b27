package zzbilling;

import android.content.Context;
import app.billing.StandInApiServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    @Test public void a() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        app.vpn.VpnUserState.appContext = context;
        StandInApiServer server = new StandInApiServer(context);
        server.markVip(42);
        System.out.println("STATUS " + app.api2.MainApiDelegate.queryStatus(context, "{\"user_id\":42}"));
        account.UserInfo user = new account.UserInfo(); user.userId = 42; user.token = "t";
        app.vpn.VpnUserState.userInfo = user;
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        try {
            java.lang.reflect.Method m = app.webpay.VipStateTask.class.getDeclaredMethod("queryVipState", Context.class, account.UserInfo.class);
            m.setAccessible(true);
            java.lang.reflect.Constructor<app.webpay.VipStateTask> c = app.webpay.VipStateTask.class.getDeclaredConstructor(Context.class, app.webpay.VipStateTask.Callback2.class);
            c.setAccessible(true);
            Object task = c.newInstance(context, null);
            System.out.println("QUERY " + m.invoke(task, context, user));
            System.out.println("VIPINFO " + user.getVipInfo() + " isVip " + (user.getVipInfo() != null && user.getVipInfo().isVip()));
        } catch (Throwable t) { t.printStackTrace(System.out); }
        System.out.println("CALLS " + server.calls(StandInApiServer.STATUS_PATH));
        server.close();
    }
}
