/*
 * Contract through which ErrorReporter forwards events, user ID, user properties and the
 * collection switch to one chosen analytics backend.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

public interface AnalyticsProvider {
    void logEvent(Context context, String name, Bundle params);

    void setAnalyticsCollectionEnabled(Context context, boolean enable);

    void setUserId(Context context, String userId);

    void setUserProperty(Context context, String name, String value);
}
