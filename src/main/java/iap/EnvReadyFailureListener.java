/*
 * Failure handler for the asynchronous isEnvReady task; it passes the exception to the callback
 * given at construction.
 */
package iap;

import android.content.Context;

import com.huawei.hmf.tasks.OnFailureListener;

public final class EnvReadyFailureListener implements OnFailureListener {
    public final HmsIapClient client;
    public final boolean showError;
    public final Context context;
    public final HmsIapClient.EnvReadyCallback callback;

    public EnvReadyFailureListener(HmsIapClient hmsIapClient, boolean z, Context context, HmsIapClient.EnvReadyCallback envReadyCallback) {
        this.client = hmsIapClient;
        this.showError = z;
        this.context = context;
        this.callback = envReadyCallback;
    }

    @Override
    public void onFailure(Exception exc) {
        // The exception is handed on unchanged, so each callback decides what the caller sees.
        callback.onEnvFailed(exc);
    }
}
