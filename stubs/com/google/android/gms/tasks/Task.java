// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): the outcome
// of an asynchronous call, completed by its TaskCompletionSource. Its presence is what marks this build
// as one with Google services. Listeners run on the main thread once the task is complete, as in the
// real library.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnCompleteListener<TResult>> pending = new ArrayList<>();
    private volatile boolean complete;
    private TResult result;
    private Exception exception;

    public boolean isSuccessful() {
        return complete && exception == null;
    }

    public TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        if (exception != null) {
            throw new RuntimeExecutionException(exception);
        }
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (pending) {
            if (!complete) {
                pending.add(listener);
                return this;
            }
        }
        deliver(listener);
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onSuccess(task.getResult());
            }
        });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                listener.onFailure(task.getException());
            }
        });
    }

    /** Called by TaskCompletionSource: records the outcome and hands it to the waiting listeners. */
    void complete(TResult value, Exception e) {
        List<OnCompleteListener<TResult>> waiting;
        synchronized (pending) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            result = value;
            exception = e;
            complete = true;
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (OnCompleteListener<TResult> listener : waiting) {
            deliver(listener);
        }
    }

    private void deliver(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }
}
