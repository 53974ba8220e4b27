/*
 * Static pass-through that attaches a Bundle of extras to a Cursor.
 */
package db;

import android.database.Cursor;
import android.os.Bundle;

public abstract class CursorExtrasCompat {
    public static void setExtras(Cursor cursor, Bundle extras) {
        cursor.setExtras(extras);
    }
}
