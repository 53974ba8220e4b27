/*
 * Static pass-throughs to the Cursor methods that read and register several notification URIs,
 * using raw List types for the URI lists.
 */
package db;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.List;

public abstract class CursorNotificationCompat {
    public static List getNotificationUris(Cursor cursor) {
        return cursor.getNotificationUris();
    }

    public static void setNotificationUris(Cursor cursor, ContentResolver cr, List uris) {
        cursor.setNotificationUris(cr, uris);
    }
}
