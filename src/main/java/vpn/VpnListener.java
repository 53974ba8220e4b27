/*
 * Callbacks that report VPN status, errors, server choice and each connection stage, plus queries
 * the implementer answers about ping time, server validity and check results.
 */
package vpn;

import android.content.Intent;

import co.mellevel.lib.model.VpnServer;

public interface VpnListener {

    void onStatusChanged(int status);

    void onError(int code, String message);

    void onServerSelected(VpnServer server);

    boolean onCheckResult(int code, String message);

    void onConnected();

    long measurePing(VpnServer server);

    void onConnecting(VpnServer server);

    boolean isServerValid(VpnServer server);

    void onVpnIntent(Intent intent);

    void onServerDisconnected(VpnServer server);

    void onDisconnected();
}
