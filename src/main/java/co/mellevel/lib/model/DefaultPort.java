package co.mellevel.lib.model;

/**
 * A plain port from the server's "ports" section.
 */
public class DefaultPort extends Port {
    private static final long serialVersionUID = 1L;

    public DefaultPort(String host, String proto, int port) {
        super(host, proto, port);
    }
}
