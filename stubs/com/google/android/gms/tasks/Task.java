// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): the outcome
// of an asynchronous call. Its presence is what marks this build as one with Google services.
// Listeners run on the main thread once the task is complete, as in the real library.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class Task<TResult> {
    private final List<OnCompleteListener<TResult>> pending = new ArrayList<>();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    /** Tasks built directly are complete; TaskCompletionSource's task completes later. */
    public boolean isComplete() {
        return true;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        synchronized (pending) {
            if (!isComplete()) {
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

    /** Called by a task that has just completed: hands the outcome to the waiting listeners. */
    void notifyCompleted() {
        List<OnCompleteListener<TResult>> waiting;
        synchronized (pending) {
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
