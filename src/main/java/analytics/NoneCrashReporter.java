/*
 * No-op crash reporter for a blocked type 4 or no usable service; both methods only log an error,
 * and ErrorReporter keeps it once chosen.
 */
package analytics;

import android.util.Log;

public class NoneCrashReporter implements CrashReporter {
    @Override // analytics.CrashReporter
    public void recordException(Throwable throwable) {
        Log.e("AnalyticsManager", "recordException: None Crash Impl!!!");
    }

    @Override // analytics.CrashReporter
    public void setCrashlyticsCollectionEnabled(boolean enable) {
        Log.e("AnalyticsManager", "setCrashlyticsCollectionEnabled: None Crash Impl!!!");
    }
}
