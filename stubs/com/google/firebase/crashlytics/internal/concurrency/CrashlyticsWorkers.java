// Stand-in for Firebase Crashlytics' internal CrashlyticsWorkers (AAR only): the thread check
// its callers make before blocking network work.
package com.google.firebase.crashlytics.internal.concurrency;

import android.os.Looper;

public final class CrashlyticsWorkers {
    private CrashlyticsWorkers() {
    }

    /** Blocking work must not run on the main thread. */
    public static void checkBackgroundThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on a background thread");
        }
    }
}
