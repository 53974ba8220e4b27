// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): the outcome
// of an asynchronous call. Its presence is what marks this build as one with Google services.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();
}
