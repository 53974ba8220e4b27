package co.mellevel.lib.model;

import java.util.List;

/**
 * Remote config "vpn_bypass_config", read through Gson: hosts, IPs and packages kept outside the
 * tunnel.
 */
public class VpnBypassConfig {
    public int version;
    public boolean enable_select;
    public List<String> bypass_list;
    public List<String> bypass_packages;
}
