/*
 * Forwards a failed fetch task to the callback's onFailure, ignoring the exception itself and
 * doing nothing when the callback is null.
 */
package app.config;

import com.huawei.hmf.tasks.OnFailureListener;

public final class FetchFailureListener implements OnFailureListener {
    public final RemoteConfigCallback callback;

    public FetchFailureListener(RemoteConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Exception e) {
        if (callback != null) {
            callback.onFailure();
        }
    }
}
