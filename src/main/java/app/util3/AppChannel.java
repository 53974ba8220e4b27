/*
 * Derives channel values from device state: the name is the region reported by DeviceInfo, and the
 * enabled flag follows DeviceInfo.isWifi.
 */
package app.util3;

import android.content.Context;
import app.util.DeviceInfo;

public abstract class AppChannel {
    public static String getChannelName(Context context) {
        return DeviceInfo.getRegion(context);
    }

    public static boolean isChannelEnabled(Context context) {
        return DeviceInfo.isWifi(context);
    }
}
