// Stand-in for com.google.firebase.FirebaseApp (firebase-common, AAR only): keeps the default app
// once initializeApp has run, so getApps tells whether Firebase was set up. The app belongs to the
// application it was set up for: a new application (a new process) starts without one. No Google
// service is reached.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();
    private final Context applicationContext;

    private FirebaseApp(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (apps.isEmpty() || !apps.get(0).belongsTo(context)) {
            apps.clear();
            apps.add(new FirebaseApp(context));
        }
        return apps.get(0);
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        List<FirebaseApp> list = new ArrayList<>();
        if (!apps.isEmpty() && apps.get(0).belongsTo(context)) {
            list.add(apps.get(0));
        }
        return list;
    }

    private boolean belongsTo(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return app == applicationContext;
    }

    /** The default app; like the real one, it throws until initializeApp has run. */
    public static synchronized FirebaseApp getInstance() {
        if (apps.isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return apps.get(0);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
