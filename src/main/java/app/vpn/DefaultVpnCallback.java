package app.vpn;

import app.vpn.callback.VpnCallback;

/**
 * Being concrete with no members, it compiles only while VpnCallback declares no abstract methods.
 */
public class DefaultVpnCallback implements VpnCallback {
    // VpnCallback with no overrides
}
