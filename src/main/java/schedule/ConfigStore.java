package schedule;

import android.content.Context;

import co.mellevel.lib.serverguard.AssetFileUtil;

import java.io.File;

/**
 * Keeps the newest signed server guard package in the app's files.
 */
public final class ConfigStore {
    /** The package shipped with the app, used until a newer one has been saved. */
    static final String ASSET_NAME = "server_guard.jpg";
    private static final String FILE_NAME = "server_guard/config.jpg";

    private ConfigStore() {
    }

    static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    static byte[] load(Context context) {
        File file = file(context);
        return file.isFile() ? AssetFileUtil.readFile(file) : null;
    }

    /**
     * Writes beside the old copy first, so a failed write leaves the old package in place.
     */
    public static boolean save(Context context, byte[] data) {
        File file = file(context);
        File parent = file.getParentFile();
        if (data == null || (!parent.isDirectory() && !parent.mkdirs())) return false;
        File temp = new File(parent, file.getName() + ".tmp");
        return AssetFileUtil.writeFile(temp, data) && temp.renameTo(file);
    }
}
