/*
 * Lazily created singleton that validates and trims analytics and crash calls, then forwards them
 * to a backend chosen on first use. Each public method first gets its backend through
 * selectAnalytics or selectCrashReporter, which cache the choice in the two instance fields. The
 * HMS backend wins over the Firebase one when a device qualifies for both, and a blocked type or
 * no usable service yields a no-op fallback. A null context or an empty name is logged with
 * Logger.warn and dropped, and overlong names and values are cut to fixed lengths before
 * forwarding.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.DeviceInfo;
import app.util.Logger;
import co.mellevel.lib.block_test.BlockTestManager;
import channel.ChannelChecker;
import channel.ProductInfoChecker;

public class ErrorReporter {
    /**
     * Written once inside the synchronized block in getInstance; volatile so a thread that skips
     * the lock sees the constructed instance.
     */
    private static volatile ErrorReporter instance;
    /**
     * Cached analytics choice; null until the first selectAnalytics call, and afterwards only a
     * NoneAnalytics value is ever replaced.
     */
    private AnalyticsProvider analyticsProvider;
    /**
     * Cached crash backend; unlike the analytics field it is fixed after the first
     * selectCrashReporter call, even when it is NoneCrashReporter.
     */
    private CrashReporter crashReporter;

    private ErrorReporter() {
    }

    // A NoneAnalytics fallback is replaced once a real provider becomes available.
    private AnalyticsProvider selectAnalytics(Context context) {
        if (this.analyticsProvider == null) {
            // Blocking type 1 forces the no-op provider before any service is checked.
            if (BlockTestManager.isTypeBlocked(1)) {
                this.analyticsProvider = new NoneAnalytics();
            } else if (DeviceInfo.isHmsService(context) && ProductInfoChecker.isHmsEnabled()) {
                this.analyticsProvider = new HmsAnalytics();
            } else if (DeviceInfo.hasFirebase(context) && ChannelChecker.isGmsAvailable()) {
                this.analyticsProvider = new GmsAnalytics();
            } else {
                this.analyticsProvider = new NoneAnalytics();
            }
        } else if ((this.analyticsProvider instanceof NoneAnalytics) && !BlockTestManager.isTypeBlocked(1)) {
            // Runs only while the fallback is in place and type 1 is not blocked; if neither
            // service qualifies yet, NoneAnalytics stays and the check repeats on the next call.
            if (DeviceInfo.isHmsService(context) && ProductInfoChecker.isHmsEnabled()) {
                this.analyticsProvider = new HmsAnalytics();
            } else if (DeviceInfo.hasFirebase(context) && ChannelChecker.isGmsAvailable()) {
                this.analyticsProvider = new GmsAnalytics();
            }
        }
        return this.analyticsProvider;
    }

    private CrashReporter selectCrashReporter(Context context) {
        if (this.crashReporter == null) {
            // Blocking type 4 forces the no-op reporter before any service is checked.
            if (BlockTestManager.isTypeBlocked(4)) {
                this.crashReporter = new NoneCrashReporter();
            } else if (DeviceInfo.isHmsService(context) && ProductInfoChecker.isHmsEnabled()) {
                this.crashReporter = new HmsCrashlytics();
            } else if (ChannelChecker.isGmsAvailable()) {
                this.crashReporter = new Crashlytics();
            } else {
                this.crashReporter = new NoneCrashReporter();
            }
        }
        return this.crashReporter;
    }

    public static ErrorReporter getInstance() {
        // The first check skips locking once the instance exists; the second, under the lock,
        // stops two racing threads from each constructing one.
        if (instance == null) {
            synchronized (ErrorReporter.class) {
                if (instance == null) {
                    instance = new ErrorReporter();
                }
            }
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(Context context, boolean enable) {
        CrashReporter crashReporter2 = selectCrashReporter(context);
        // Any reporter other than Crashlytics is called directly; Crashlytics is called only once
        // Firebase is present, otherwise the call is logged and dropped.
        if (!(crashReporter2 instanceof Crashlytics) || DeviceInfo.hasFirebase(context)) {
            crashReporter2.setCrashlyticsCollectionEnabled(enable);
        } else {
            Logger.warn("AnalyticsManager", "setCrashlyticsCollectionEnabled: Firebase is not Initialized");
        }
    }

    public void logEvent(Context context, String event, Bundle params) {
        String eventName;
        if (context == null) {
            Logger.warn("AnalyticsManager", "logEvent: context is null");
        } else if (TextUtils.isEmpty(event)) {
            Logger.warn("AnalyticsManager", "logEvent: name is empty");
        } else {
            // Event names over 40 characters are cut, e.g. a 45-character name is sent as its
            // first 40 characters.
            if (event.length() > 40) {
                Logger.warn("AnalyticsManager", "logEvent: user property name length too long");
                eventName = event.substring(0, 40);
            } else {
                eventName = event;
            }
            // params is forwarded as given, including null.
            selectAnalytics(context).logEvent(context, eventName, params);
        }
    }

    public void setUserId(Context context, String userId) {
        if (context == null) {
            Logger.warn("AnalyticsManager", "setUserId: context is null");
            return;
        }
        // userId is not checked, so null or empty values reach the provider.
        selectAnalytics(context).setUserId(context, userId);
    }

    public void setUserProperty(Context context, String name, String value) {
        String name2;
        String value2;
        if (context == null) {
            Logger.warn("AnalyticsManager", "setUserProperty: context is null");
        } else if (TextUtils.isEmpty(name)) {
            Logger.warn("AnalyticsManager", "setUserProperty: name is empty");
        } else {
            // Names over 24 characters keep their first 24, e.g. a 30-character name is sent as 24
            // characters.
            if (name.length() > 24) {
                Logger.warn("AnalyticsManager", "setUserProperty: user property name length too long");
                name2 = name.substring(0, 24);
            } else {
                name2 = name;
            }
            // A null or empty value short-circuits here and is forwarded unchanged; non-empty
            // values over 36 characters are cut, e.g. 50 characters become 36.
            if (TextUtils.isEmpty(value) || value.length() <= 36) {
                value2 = value;
            } else {
                Logger.warn("AnalyticsManager", "setUserProperty: user property value length too long");
                value2 = value.substring(0, 36);
            }
            selectAnalytics(context).setUserProperty(context, name2, value2);
        }
    }

    public void setAnalyticsCollectionEnabled(Context context, boolean enable) {
        if (context == null) {
            Logger.warn("AnalyticsManager", "setAnalyticsCollectionEnabled: context is null");
        } else {
            selectAnalytics(context).setAnalyticsCollectionEnabled(context, enable);
        }
    }

    public void recordException(Context context, Throwable throwable) {
        // Only throwable is checked; context goes straight to selectCrashReporter and
        // DeviceInfo.hasFirebase.
        if (throwable == null) {
            Logger.warn("AnalyticsManager", "recordException: throwable is null");
            return;
        }
        CrashReporter crashReporter2 = selectCrashReporter(context);
        // Same Firebase check as in setCrashlyticsCollectionEnabled.
        if (!(crashReporter2 instanceof Crashlytics) || DeviceInfo.hasFirebase(context)) {
            crashReporter2.recordException(throwable);
        } else {
            Logger.warn("AnalyticsManager", "recordException: Firebase is not Initialized");
        }
    }
}
