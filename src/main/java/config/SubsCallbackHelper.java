package config;

import android.content.Context;

import app.util.DeviceInfo;

/**
 * Default answers for SubsCallback's channel and mode.
 */
public abstract class SubsCallbackHelper {
    /**
     * "hms" on devices with Huawei services, else "gms".
     */
    public static String getChannel(SubsCallback callback, Context context) {
        return DeviceInfo.isHmsService(context) ? "hms" : "gms";
    }

    /**
     * 1 in test mode, else 0.
     */
    public static int getMode(SubsCallback callback) {
        return callback.isTestMode() ? 1 : 0;
    }
}
