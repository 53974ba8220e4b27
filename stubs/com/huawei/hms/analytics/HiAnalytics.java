// Stand-in for HUAWEI Analytics Kit's entry point (com.huawei.hms:hianalytics, AAR only).
package com.huawei.hms.analytics;

import android.content.Context;

public final class HiAnalytics {
    private static HiAnalyticsInstance instance;

    private HiAnalytics() {
    }

    public static synchronized HiAnalyticsInstance getInstance(Context context) {
        if (instance == null) {
            instance = new HiAnalyticsInstance();
        }
        return instance;
    }
}
