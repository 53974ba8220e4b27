/*
 * Holds the connection settings of one node: server address, a port or port list, password, and
 * protocol and obfs options with their parameters. copy builds a new node from another, and
 * isValid gates use on a password being present.
 */
package co.mellevel.lib.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

public class SSRNodeInfo implements Serializable {
    public String serverIp;
    public String protocol;
    public String protocol_param;
    public String authscheme;
    public Port vpnPort;
    public int port;
    public List<Integer> ports;
    public String password;
    public String obfs;
    public String obfs_param;
    public String delay;

    /**
     * Default DNS server for the node; copy carries it over.
     */
    public String remoteDns = "8.8.8.8";
    public boolean use_route = false;
    public boolean isIssr = false;

    /**
     * A shallow copy: vpnPort and the ports list are shared with the source. serverIp and
     * use_route are not copied, so they stay null and false.
     */
    public static SSRNodeInfo copy(SSRNodeInfo nodeInfo) {
        SSRNodeInfo node = new SSRNodeInfo();
        node.protocol = nodeInfo.protocol;
        node.protocol_param = nodeInfo.protocol_param;
        node.authscheme = nodeInfo.authscheme;
        node.vpnPort = nodeInfo.vpnPort;
        node.port = nodeInfo.port;
        node.ports = nodeInfo.ports;
        node.password = nodeInfo.password;
        node.obfs = nodeInfo.obfs;
        node.obfs_param = nodeInfo.obfs_param;
        node.delay = nodeInfo.delay;
        node.remoteDns = nodeInfo.remoteDns;
        node.isIssr = nodeInfo.isIssr;
        return node;
    }

    /**
     * Only the password is checked, so host and port may still be unset.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(password);
    }

    @Override
    public String toString() {
        return "SSRNodeInfo{" +
                "serverIp='" + serverIp + '\'' +
                ", protocol='" + protocol + '\'' +
                ", protocol_param='" + protocol_param + '\'' +
                ", authscheme='" + authscheme + '\'' +
                ", vpnPort=" + vpnPort +
                ", port=" + port +
                ", ports=" + ports +
                ", password='" + password + '\'' +
                ", obfs='" + obfs + '\'' +
                ", obfs_param='" + obfs_param + '\'' +
                ", delay='" + delay + '\'' +
                ", remoteDns='" + remoteDns + '\'' +
                ", use_route=" + use_route +
                ", isIssr=" + isIssr +
                '}';
    }
}
