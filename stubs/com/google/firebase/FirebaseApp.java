// Stand-in for com.google.firebase.FirebaseApp (firebase-common, AAR only): keeps the default app
// once initializeApp has run, so getApps tells whether Firebase was set up. The app belongs to the
// application it was set up for: a new application (a new process) starts without one. No Google
// service is reached.
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context applicationContext;

    private FirebaseApp(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null || !defaultApp.belongsTo(context)) {
            defaultApp = new FirebaseApp(context);
        }
        return defaultApp;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return defaultApp != null && defaultApp.belongsTo(context) ? Collections.singletonList(defaultApp) : Collections.emptyList();
    }

    private boolean belongsTo(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return app == applicationContext;
    }

    /** The default app; like the real one, it throws until initializeApp has run. */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
