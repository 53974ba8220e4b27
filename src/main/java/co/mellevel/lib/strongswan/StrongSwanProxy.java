package co.mellevel.lib.strongswan;

import co.mellevel.lib.model.Port;

/**
 * The IPsec engine as ACVpnService drives it: a null port stops the connection.
 */
public interface StrongSwanProxy {

    void setNextServer(Port nextPort, String ike, String esp);
}
