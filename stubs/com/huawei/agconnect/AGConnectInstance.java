// Stand-in for AppGallery Connect's core instance (com.huawei.agconnect:agconnect-core, AAR only):
// holds the application context the other AGConnect services read.
package com.huawei.agconnect;

import android.content.Context;

public class AGConnectInstance {
    private static AGConnectInstance instance;
    private final Context context;

    private AGConnectInstance(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new AGConnectInstance(app != null ? app : context);
        }
    }

    public static synchronized AGConnectInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
