package co.mellevel.lib.openvpn;

import android.net.NetworkInfo;

import co.mellevel.lib.model.Port;

/**
 * The OpenVPN engine as ACVpnService drives it.
 */
public interface OpenVpnProxy {

    void close(boolean replace, boolean closePfd);

    boolean isRunning();

    void notifyNetworkInfo(NetworkInfo info);

    void setAllowWaitingConnect(boolean allow);

    boolean startOpenVpn(Port connectPort);
}
