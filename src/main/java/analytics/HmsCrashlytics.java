package analytics;

import com.huawei.agconnect.crash.AGConnectCrash;

/**
 * Counterpart of Crashlytics backed by AGConnectCrash. ErrorReporter picks it when HMS is present
 * and ProductInfoChecker.isHmsEnabled is true.
 */
public class HmsCrashlytics implements CrashReporter {
    @Override // analytics.CrashReporter
    public void recordException(Throwable throwable) {
        AGConnectCrash.getInstance().recordException(throwable);
    }

    @Override // analytics.CrashReporter
    public void setCrashlyticsCollectionEnabled(boolean enable) {
        AGConnectCrash.getInstance().enableCrashCollection(enable);
    }
}
