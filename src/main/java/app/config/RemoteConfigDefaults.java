package app.config;

import android.content.Context;

import app.util.Logger;

import com.huawei.agconnect.AGConnectInstance;

public abstract class RemoteConfigDefaults {
    public static long defaultIntervalSeconds(RemoteConfigProvider remoteConfigProvider) {
        // Gives 3 seconds when level 3 logging is enabled, otherwise 7200 seconds, which is two
        // hours.
        return Logger.isLoggable(3) ? 3L : 7200;
    }

    public static void setup(RemoteConfigProvider remoteConfigProvider, Context context) {
        // AppGallery Connect must hold the context before its defaults can be read.
        if (context != null) {
            AGConnectInstance.initialize(context);
        }
    }
}
