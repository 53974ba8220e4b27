// Stand-in for Play Core's AppUpdateManager (com.google.android.play:app-update, AAR only). There is
// no Play Store here, so asking for update info fails as on a device without it, no update flow
// starts and no install state is ever reported.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.install.InstallStateUpdatedListener;

public class AppUpdateManager {
    AppUpdateManager() {
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        TaskCompletionSource<AppUpdateInfo> source = new TaskCompletionSource<>();
        source.setException(new IllegalStateException("Install Error(-3): The API is not available on this device."));
        return source.getTask();
    }

    /** Returns whether a flow was started; only info from getAppUpdateInfo can start one. */
    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        return false;
    }

    public void registerListener(InstallStateUpdatedListener listener) {
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
    }

    public Task<Void> completeUpdate() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setException(new IllegalStateException("Install Error(-3): The API is not available on this device."));
        return source.getTask();
    }
}
