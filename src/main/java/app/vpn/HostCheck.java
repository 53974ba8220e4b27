package app.vpn;

import android.net.InetAddresses;
import android.text.TextUtils;

/**
 * Tells literal IP addresses from host names without any DNS lookup.
 */
public class HostCheck {

    /**
     * True for a literal IPv4 or IPv6 address, false for a host name, null or "".
     */
    public static boolean isIpAddress(String host) {
        return !TextUtils.isEmpty(host) && InetAddresses.isNumericAddress(host);
    }
}
