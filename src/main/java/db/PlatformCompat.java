/*
 * Static forwards for the low-RAM device flag and a cursor's single notification URI, each calling
 * the matching platform method directly.
 */
package db;

import android.app.ActivityManager;
import android.database.Cursor;
import android.net.Uri;

public abstract class PlatformCompat {
    public static boolean isLowRamDevice(ActivityManager activityManager) {
        return activityManager.isLowRamDevice();
    }

    public static Uri getNotificationUri(Cursor cursor) {
        return cursor.getNotificationUri();
    }
}
