/*
 * Crash reporter that forwards both calls to the FirebaseCrashlytics singleton. ErrorReporter
 * checks DeviceInfo.hasFirebase before each call, because choosing this class only requires
 * ChannelChecker.isGmsAvailable.
 */
package analytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics implements CrashReporter {
    @Override // analytics.CrashReporter
    public void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    @Override // analytics.CrashReporter
    public void setCrashlyticsCollectionEnabled(boolean enable) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable);
    }
}
