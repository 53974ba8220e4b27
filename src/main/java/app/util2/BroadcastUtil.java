/*
 * Wraps receiver registration so callers can ignore API-level differences: register passes
 * RECEIVER_NOT_EXPORTED to registerWithFlags, which hands the flags to the system only on API 33+
 * and uses the two-argument call on older versions. unregister ignores null arguments and swallows
 * any exception, for example when the receiver was never registered.
 */
package app.util2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import app.util.Logger;

public abstract class BroadcastUtil {

    public static void register(Context context, final BroadcastReceiver receiver, IntentFilter filter) {
        // Defaults to not exported, so receivers registered here on API 33+ accept broadcasts
        // only from this app and the system.
        registerWithFlags(context, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerWithFlags(Context context, final BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Release builds log the error and return without registering; debug-loggable builds throw
        // so the mistake shows up during development.
        if (context == null) {
            Logger.error("TAG_BoardCastUtils", "!!!Context CAN NOT be null");
            if (Logger.isLoggable(Log.DEBUG))
                throw new NullPointerException("!!!Context CAN NOT be null");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
