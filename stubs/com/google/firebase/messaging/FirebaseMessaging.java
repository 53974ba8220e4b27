// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, AAR only): the
// switches the app flips when a block test turns messaging off, which change nothing here since no
// push service is reached.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
    }

    public void setDeliveryMetricsExportToBigQuery(boolean enable) {
    }

    public void deleteToken() {
    }

    /** No push service is reachable here, so asking for a token fails as it does offline. */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        source.setException(new IOException("SERVICE_NOT_AVAILABLE"));
        return source.getTask();
    }
}
