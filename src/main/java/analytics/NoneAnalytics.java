/*
 * No-op analytics provider used when type 1 is blocked or neither analytics service is usable.
 * Each method only writes an error-level log naming the call and drops its arguments, and
 * ErrorReporter replaces it on a later call once a real provider qualifies.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class NoneAnalytics implements AnalyticsProvider {
    @Override // analytics.AnalyticsProvider
    public void setUserId(Context context, String userId) {
        Log.e("AnalyticsManager", "setUserId: NoneAnalytics");
    }

    @Override // analytics.AnalyticsProvider
    public void setUserProperty(Context context, String name, String value) {
        Log.e("AnalyticsManager", "setUserProperty: NoneAnalytics");
    }

    @Override // analytics.AnalyticsProvider
    public void logEvent(Context context, String name, Bundle params) {
        Log.e("AnalyticsManager", "logEvent: NoneAnalytics");
    }

    @Override // analytics.AnalyticsProvider
    public void setAnalyticsCollectionEnabled(Context context, boolean enable) {
        Log.e("AnalyticsManager", "setAnalyticsCollectionEnabled: NoneAnalytics");
    }
}
