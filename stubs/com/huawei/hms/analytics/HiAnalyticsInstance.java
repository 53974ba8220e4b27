// Stand-in for HUAWEI Analytics Kit's HiAnalyticsInstance (com.huawei.hms:hianalytics, AAR only):
// events and user profiles are written to the device log while analytics is on. Nothing is sent.
package com.huawei.hms.analytics;

import android.os.Bundle;
import android.util.Log;

public class HiAnalyticsInstance {
    private static final String TAG = "HiAnalytics";
    private volatile boolean enabled = true;

    HiAnalyticsInstance() {
    }

    public void setUserId(String id) {
        if (enabled) {
            Log.v(TAG, "setUserId: " + id);
        }
    }

    public void setUserProfile(String name, String value) {
        if (enabled) {
            Log.v(TAG, "setUserProfile: " + name + "=" + value);
        }
    }

    public void onEvent(String name, Bundle params) {
        if (enabled) {
            Log.v(TAG, "onEvent: " + name + " " + params);
        }
    }

    public void setAnalyticsEnabled(boolean enable) {
        enabled = enable;
    }
}
