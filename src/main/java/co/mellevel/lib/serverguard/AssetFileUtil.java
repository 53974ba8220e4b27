/*
 * Reads whole assets or files into byte arrays and writes byte ranges to files, turning any
 * IOException into a logged error plus a null or false result. Both readers open a stream, drain
 * it through readStream, and release it with closeQuietly in a finally block, so callers never
 * handle streams or checked exceptions.
 */
package co.mellevel.lib.serverguard;

import android.content.Context;

import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class AssetFileUtil {

    /**
     * Returns null when the asset cannot be opened or read; the failure is logged under the
     * DNSG-SU tag with its throwable.
     */
    public static byte[] readAssets(Context context, String path) {
        InputStream is = null;
        try {
            is = context.getAssets().open(path);
            return readStream(is);
        } catch (IOException e) {
            Logger.errorWithThrowable("DNSG-SU", e, "readAssets failed.");
        } finally {
            closeQuietly(is);
        }
        return null;
    }

    /**
     * Same contract as readAssets but for a file on disk: a missing or unreadable file gives null,
     * not an exception.
     */
    public static byte[] readFile(File file) {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            return readStream(is);
        } catch (IOException e) {
            Logger.errorWithThrowable("DNSG-SU", e, "readFile failed.");
        } finally {
            closeQuietly(is);
        }
        return null;
    }

    /**
     * Copies up to 2048 bytes per read until read returns -1, so an empty stream yields an empty
     * array rather than null.
     */
    private static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        for (int len; (len = is.read(buf, 0, buf.length)) != -1; ) {
            bout.write(buf, 0, len);
        }
        return bout.toByteArray();
    }

    /**
     * Accepts null so the finally blocks work even when opening the stream threw; errors from
     * close are swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    public static boolean writeFile(File file, byte[] data) {
        return writeFileRange(file, data, 0, data.length);
    }

    /**
     * Opening a FileOutputStream creates or truncates the file, then only data[start,
     * start+length) is written; any IOException is logged and reported as false.
     */
    public static boolean writeFileRange(File file, byte[] data, int start, int length) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data, start, length);
            fos.flush();
            return true;
        } catch (IOException e) {
            Logger.errorWithThrowable("DNSG-SU", e, "writeFile failed.");
        } finally {
            closeQuietly(fos);
        }
        return false;
    }
}
