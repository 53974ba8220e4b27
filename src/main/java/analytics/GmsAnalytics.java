/*
 * Analytics provider that logs each call through Logger.info and forwards it to
 * FirebaseAnalytics.getInstance(context), fetching the instance on every call rather than holding
 * it. ErrorReporter chooses it when Firebase is present, ChannelChecker.isGmsAvailable holds and
 * the HMS provider does not qualify, and it has already trimmed names and values.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import app.util.Logger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GmsAnalytics implements AnalyticsProvider {
    @Override // analytics.AnalyticsProvider
    public void setUserId(Context context, String userId) {
        // The user ID is written to the log exactly as passed.
        Logger.info("GmsAnalytics", "setUserId: " + userId);
        FirebaseAnalytics.getInstance(context).setUserId(userId);
    }

    @Override // analytics.AnalyticsProvider
    public void setUserProperty(Context context, String name, String value) {
        Logger.info("GmsAnalytics", "setUserProperty, name: " + name + ", value: " + value);
        FirebaseAnalytics.getInstance(context).setUserProperty(name, value);
    }

    @Override // analytics.AnalyticsProvider
    public void logEvent(Context context, String name, Bundle params) {
        Logger.info("GmsAnalytics", "logEvent name: " + name + ",  params : " + params);
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }

    @Override // analytics.AnalyticsProvider
    public void setAnalyticsCollectionEnabled(Context context, boolean enable) {
        Logger.info("GmsAnalytics", "setAnalyticsCollectionEnabled: " + enable);
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enable);
    }
}
