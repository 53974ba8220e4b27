// Stand-in for Play Core's AppUpdateManagerFactory (com.google.android.play:app-update, AAR only).
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
