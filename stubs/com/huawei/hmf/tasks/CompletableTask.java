// Not part of HMF: the one Task the Huawei stand-ins hand out (AGConnectConfig.fetch, Iap's client).
// Its producer completes it once with a result or an exception; listeners run on the main thread,
// whether they were added before or after that.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class CompletableTask<TResult> extends Task<TResult> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean done;
    private TResult result;
    private Exception exception;

    @Override
    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (done) {
            if (exception == null) {
                TResult value = result;
                mainHandler.post(() -> listener.onSuccess(value));
            }
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    @Override
    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (done) {
            if (exception != null) {
                Exception e = exception;
                mainHandler.post(() -> listener.onFailure(e));
            }
        } else {
            failureListeners.add(listener);
        }
        return this;
    }

    public synchronized void complete(TResult value, Exception e) {
        done = true;
        result = value;
        exception = e;
        if (e == null) {
            for (OnSuccessListener<TResult> listener : successListeners) {
                mainHandler.post(() -> listener.onSuccess(value));
            }
        } else {
            for (OnFailureListener listener : failureListeners) {
                mainHandler.post(() -> listener.onFailure(e));
            }
        }
        successListeners.clear();
        failureListeners.clear();
    }
}
