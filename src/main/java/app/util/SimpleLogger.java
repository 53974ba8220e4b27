/*
 * Minimal error-only logger whose level starts at 7 and is changed through the package-private
 * setter that Logger.setLogLevel calls, so errors print once the level drops to 6 or lower.
 */
package app.util;

import android.util.Log;

public abstract class SimpleLogger {
    
    private static int logLevel = 7;

    public static void error(String tag, String msg, Object... args) {
        if (isLoggable(6)) {
            Log.e(tag, formatMessage(msg, args));
        }
    }

    private static String formatMessage(String format, Object... args) {
        // Like Logger's formatter, this formats only when args are present, so a bare '%' in a
        // message with no args is harmless.
        return ((args != null && args.length > 0)) ? String.format(format, args) : format;
    }

    public static boolean isLoggable(int level) {
        return level >= logLevel;
    }

    static void setLogLevel(int level) {
        logLevel = level;
    }
}
