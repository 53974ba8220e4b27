package co.mellevel.lib.model;

/**
 * A port from the server's "prior_ports" section: it carries the obscure key, template, ciphers
 * and plugin the OpenVPN config is built with. pluginName holds the plugin type (xray, vest, wis).
 */
public class PriorPort extends Port {
    private static final long serialVersionUID = 1L;

    public String dataCipher;

    public PriorPort(String obscureKey, String host, String proto, int port, String templateId,
                     String cipher, String dataCipher, String pluginType, String plugin) {
        super(host, proto, port);
        this.obscureKey = obscureKey;
        this.templateId = templateId;
        this.cipher = cipher;
        this.dataCipher = dataCipher;
        this.pluginName = pluginType;
        this.plugin = plugin;
    }
}
