// Stand-in for AppGallery Connect Crash (com.huawei.agconnect:agconnect-crash, AAR only): recorded
// exceptions are written to the device log while collection is on. Nothing is sent.
package com.huawei.agconnect.crash;

import android.util.Log;

public class AGConnectCrash {
    private static final AGConnectCrash instance = new AGConnectCrash();
    private volatile boolean enabled = true;

    public static AGConnectCrash getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        if (enabled && throwable != null) {
            Log.w("AGConnectCrash", "recordException", throwable);
        }
    }

    public void enableCrashCollection(boolean enable) {
        enabled = enable;
    }
}
