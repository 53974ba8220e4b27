package co.mellevel.lib;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the "Ignore" action of the disconnect reminder (extra notification=1): the reminder goes
 * away and its service stops, while the opt-in stays as it was.
 */
public class VpnNotifyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getIntExtra("notification", 0) != 1) {
            return;
        }
        context.stopService(new Intent(context, VpnNotifyService.class));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && !ACVpnService.isConnected()) {
            manager.cancelAll();
        }
    }
}
