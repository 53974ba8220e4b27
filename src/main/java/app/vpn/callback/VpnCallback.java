package app.vpn.callback;

/**
 * Marker for VPN SDK callbacks; DefaultVpnCallback is its plain implementation.
 */
public interface VpnCallback {
}
