// Stand-in for Huawei HMF's Task (com.huawei.hmf:tasks): the outcome of an asynchronous call.
// Listeners run on the main thread, as in the real library.
package com.huawei.hmf.tasks;

public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
