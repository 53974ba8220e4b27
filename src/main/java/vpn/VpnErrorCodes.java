/*
 * Maps VPN error codes 1 to 8 to fixed names, which the static initializer loads into a
 * SparseArray once. getErrorMessage returns UNKNOWN for any other code, for example 0 or 9.
 */
package vpn;

import android.util.SparseArray;

public abstract class VpnErrorCodes {
    private static SparseArray messages = new SparseArray();

    public static String getErrorMessage(int code) {
        String message = (String)messages.get(code);
        return message == null ? "UNKNOWN" : message;
    }

    static {
        messages.put(1, "VPN_TRAFFIC_OUT");
        messages.put(2, "VPN_SERVER_INVALID");
        messages.put(3, "VPN_CONFIG_INVALID");
        messages.put(4, "OS_INCOMPATIBLE");
        messages.put(5, "VPN_NOT_AUTH");
        messages.put(6, "VPN_NETWORK_INVALID");
        messages.put(7, "FAIL_TO_AUTHORIZE");
        messages.put(8, "FAIL_TO_START_SERVICE");
    }
}
