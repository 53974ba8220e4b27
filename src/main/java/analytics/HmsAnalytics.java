/*
 * Analytics provider that logs each call through Logger.info and forwards it to
 * HiAnalytics.getInstance(context), fetched on every call. ErrorReporter prefers it over the
 * Firebase provider whenever DeviceInfo.isHmsService and ProductInfoChecker.isHmsEnabled both
 * hold.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import app.util.Logger;
import com.huawei.hms.analytics.HiAnalytics;

public class HmsAnalytics implements AnalyticsProvider {
    @Override // analytics.AnalyticsProvider
    public void setUserId(Context context, String userId) {
        Logger.info("HmsAnalytics", "setUserId: " + userId);
        HiAnalytics.getInstance(context).setUserId(userId);
    }

    @Override // analytics.AnalyticsProvider
    public void setUserProperty(Context context, String name, String value) {
        Logger.info("HmsAnalytics", "setUserProperty, name: " + name + ", value: " + value);
        // The interface's user property maps to HiAnalytics.setUserProfile.
        HiAnalytics.getInstance(context).setUserProfile(name, value);
    }

    @Override // analytics.AnalyticsProvider
    public void logEvent(Context context, String name, Bundle params) {
        Logger.info("HmsAnalytics", "logEvent name: " + name + ",  params : " + params);
        // Events go through HiAnalytics.onEvent with the same name and Bundle.
        HiAnalytics.getInstance(context).onEvent(name, params);
    }

    @Override // analytics.AnalyticsProvider
    public void setAnalyticsCollectionEnabled(Context context, boolean enable) {
        Logger.info("HmsAnalytics", "setAnalyticsCollectionEnabled: " + enable);
        HiAnalytics.getInstance(context).setAnalyticsEnabled(enable);
    }
}
