package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;

/**
 * The status notification names the connected server and carries the speed line.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnNotificationHelperTest {

    @Test
    public void connectedStatusShowsConnectedText() {
        Application app = RuntimeEnvironment.getApplication();
        VpnServer server = new VpnServer();
        server.country = "Japan";
        server.area = "Tokyo";
        VpnAgent.getInstance(app).setSelectedServer(server);

        VpnNotificationHelper.showStatusNotification(app, 8, "\u21931.0 KB/s \u21910.5 KB/s");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        CharSequence text = all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT);
        assertEquals("Connected to Japan-Tokyo \u21931.0 KB/s \u21910.5 KB/s", String.valueOf(text));
    }
}
