package co.mellevel.lib.openvpn;

/**
 * A transport plugin (co.mellevel.plugin.NAME.OpenVpnPluginImpl) that carries OpenVPN: it rewrites
 * the config to go through it, runs while the tunnel does and is released on close.
 */
public interface OpenVpnPlugin {

    String wrapConfig(String config, String plugin);

    void start(String plugin);

    void release();
}
