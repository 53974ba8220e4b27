/*
 * Gates logcat output by a static level using Android priorities: a message prints when its
 * priority is at or above logLevel. initLogConfig reads preferences on a background executor and
 * lowers the level to 3 when logging is allowed, and setLogLevel mirrors the level into
 * SimpleLogger and notifies the registered SettingsListener on the main thread. Every method also
 * forwards to logInternal, which does nothing.
 */
package app.util;

import app.network.StringIds;

import settings.SettingsListener;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import app.settings.ConfigStore;
import co.mellevel.lib.ssl.SslNativeUtil;
import co.mellevel.lib.stat.executor.PriorityExecutor;

public abstract class Logger {
    
    /**
     * Starts at 7, above every priority used here (2 to 6), so all logcat output stays off until
     * setLogLevel lowers it.
     */
    private static int logLevel = 7;

    public static boolean verboseLogging;

    /**
     * Filled asynchronously by initLogConfig from the debug-config preference; false until that
     * task has run.
     */
    public static boolean debugConfig;

    /** Set by the debug screen's native log switch. */
    public static boolean nativeLogEnabled;

    /**
     * Bound to the main looper so listener notifications from setLogLevel run on the main thread,
     * whichever thread called it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void debug(String tag, String msg, Object... args) {
        if (isLoggable(3)) {
            Log.d(tag, formatMessage(msg, args));
        }
        logInternal(3, tag, msg, null, args);
    }

    public static void error(String tag, String msg, Object... args) {
        if (isLoggable(6)) {
            Log.e(tag, formatMessage(msg, args));
        }
        logInternal(5, tag, msg, null, args);
    }

    public static void errorWithThrowable(String tag, Throwable throwable, String msg, Object... args) {
        if (isLoggable(6)) {
            Log.e(tag, formatMessage(msg, args), throwable);
        }
        logInternal(6, tag, msg, throwable, args);
    }

    /**
     * Formats only when args are given, so a message holding '%' with no args prints unchanged,
     * while a format that does not match its args makes String.format throw.
     */
    private static String formatMessage(String format, Object... args) {
        return ((args != null && args.length > 0)) ? String.format(format, args) : format;
    }

    public static void info(String tag, String msg, Object... args) {
        if (isLoggable(4)) {
            Log.i(tag, formatMessage(msg, args));
        }
        logInternal(4, tag, msg, null, args);
    }

    public static void initLogConfig(Context context, SettingsListener listener) {
        // The listener is registered before the task runs, so setLogLevel inside it can find and
        // notify it.
        ConfigStore.INSTANCE.registerCallback(listener);
        PriorityExecutor.getInstance().execute(() -> {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            debugConfig = sp.getBoolean(context.getString(StringIds.key_use_debug_config), false);
            boolean allowLog = sp.getBoolean(context.getString(StringIds.key_allow_log), false);
            // When the preference is false the level is left as it is; it is never raised here.
            if (allowLog) {
                setLogLevel(3);
            }

        });
    }

    /**
     * Lets the native layer log too, through the same switch the settings listener hands it.
     */
    public static void enableNativeLog(Context context) {
        nativeLogEnabled = true;
        SslNativeUtil.n1008(true);
    }

    /**
     * Example: at level 3, debug (3) and error (6) print while verbose (2) does not.
     */
    public static boolean isLoggable(int level) {
        return level >= logLevel;
    }

    public static void logLongInfo(String tag, String msg) {
        int flag = 1;
        if (isLoggable(4)) {
            // Logcat truncates long lines, so print in numbered chunks
            while (msg.length() > 2000) {
                Log.i(tag, flag + ":" + msg.substring(0, 2000));
                msg = msg.substring(2000);
                ++flag;
            }
            Log.i(tag, flag + ":" + msg);
        }
        log(4, tag, msg);
    }

    public static void log(int level, String tag, String msg) {
        log(level, tag, msg, null);
    }

    public static void log(int level, String tag, String msg, Throwable throwable) {
        logInternal(level, tag, msg, throwable, new Object[] {null});
    }

    public static void logInternal(int level, String tag, String msg, Throwable throwable, Object... tr) {
        // No-op.
    }

    /**
     * The listener is read at call time and told whether debug output is now on: setLogLevel(3)
     * posts true, setLogLevel(7) posts false.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
        SettingsListener listener = ConfigStore.INSTANCE.getCallback();
        if (listener != null) {
            mainHandler.post(() -> listener.onLogAllowChanged(isLoggable(3)));
        }
        SimpleLogger.setLogLevel(level);
    }

    public static void verbose(String tag, String msg) {
        if (isLoggable(2)) {
            Log.v(tag, msg);
        }
        log(2, tag, msg);
    }

    public static void verboseWithThrowable(String tag, String msg, Throwable throwable) {
        if (isLoggable(2)) {
            Log.v(tag, msg, throwable);
        }
        log(2, tag, msg, throwable);
    }

    public static void warn(String tag, String msg, Object... args) {
        warnWithThrowable(tag, null, msg, args);
    }

    public static void warnWithThrowable(String tag, Throwable throwable, String msg, Object... args) {
        if (isLoggable(5)) {
            Log.w(tag, formatMessage(msg, args), throwable);
        }
        logInternal(5, tag, msg, throwable, args);
    }
}
