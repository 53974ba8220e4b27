/*
 * A started service that keeps the VPN status notification posted by calling VpnNotificationHelper
 * with -1, both when the service is created and on every start command.
 */
package co.mellevel.lib;

import app.vpn.VpnNotificationHelper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class VpnNotifyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound, so clients may only start it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VpnNotificationHelper.showStatusNotification(this, -1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground update runs only when the start intent has a true "foreground_service"
        // extra. A sticky restart delivers a null intent, so it skips this and only reposts the
        // status notification.
        if (intent != null && intent.getBooleanExtra("foreground_service", false)) {
            VpnNotificationHelper.updateForegroundNotification(this, -1);
        }

        VpnNotificationHelper.showStatusNotification(this, -1);
        return START_STICKY;
    }
}
