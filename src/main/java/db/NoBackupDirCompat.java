/*
 * Returns the app's directory for files excluded from backup, through Context.getNoBackupFilesDir.
 */
package db;

import android.content.Context;

import java.io.File;

public abstract class NoBackupDirCompat {
    public static File noBackupFilesDir(Context context) {
        return context.getNoBackupFilesDir();
    }
}
