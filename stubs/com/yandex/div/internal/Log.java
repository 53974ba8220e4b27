// Stand-in for DivKit's com.yandex.div.internal.Log (DivKit is an AAR, not on Maven Central): writes to android.util.Log.
package com.yandex.div.internal;

public final class Log {

    private Log() {
    }

    /** True when Android's log takes error-level lines for this library's tag. */
    public static boolean isEnabled() {
        return android.util.Log.isLoggable("Div", android.util.Log.ERROR);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
