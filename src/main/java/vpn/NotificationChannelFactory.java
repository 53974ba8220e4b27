/*
 * Wraps NotificationChannel's constructor, building a channel from its id, display name and
 * importance.
 */
package vpn;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
