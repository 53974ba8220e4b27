/*
 * Static holder of one-line forwards to SQLiteDatabase and SQLiteOpenHelper for deleting a
 * database file, the write-ahead logging switch and raw queries.
 */
package db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

import java.io.File;

public abstract class DatabaseCompat {
    public static boolean deleteDatabase(File file) {
        return SQLiteDatabase.deleteDatabase(file);
    }

    public static boolean isWriteAheadLoggingEnabled(SQLiteDatabase sqLiteDatabase) {
        return sqLiteDatabase.isWriteAheadLoggingEnabled();
    }

    public static Cursor rawQueryWithFactory(SQLiteDatabase sqLiteDatabase, String sql, String[] selectionArgs, String editTable, CancellationSignal cancellationSignal, SQLiteDatabase.CursorFactory cursorFactory) {
        // The platform method takes the cursor factory first, so the last parameter here moves to
        // the front; a null factory uses the default cursor.
        return sqLiteDatabase.rawQueryWithFactory(cursorFactory, sql, selectionArgs, editTable, cancellationSignal);
    }

    public static void setWriteAheadLoggingEnabled(SQLiteOpenHelper openHelper, boolean enabled) {
        openHelper.setWriteAheadLoggingEnabled(enabled);
    }
}
