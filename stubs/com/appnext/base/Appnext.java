// Stand-in for the AppNext SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.appnext.base;

import android.content.Context;

public final class Appnext {
    private static volatile boolean initialized;

    private Appnext() {
    }

    public static void init(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
