package co.mellevel.lib.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * One endpoint of a server (host, port and protocol, plus the OpenVPN options that go with it).
 * Ports sort by measured delay, lowest first; a delay of 0 or less means not measured or
 * unreachable.
 */
public abstract class Port implements Serializable, Cloneable, Comparable<Port> {
    private static final long serialVersionUID = 1L;

    public String host;
    public int port;
    public String proto;
    public String plugin;
    public String pluginName;
    public long delay = -1;
    public String obscureKey;
    public String cipher;
    public String templateId;

    protected Port(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }

    /**
     * rate is the percentage of answered pings. No answer marks the port unreachable (-1);
     * otherwise the average is scaled up by the loss, e.g. 100 ms with 50% answered gives 200.
     */
    public void setDelay(int rate, long avg) {
        delay = rate <= 0 ? -1 : avg * 100 / rate;
    }

    public String mainInfo() {
        return String.format(Locale.US, "%s:%d/%s%s", host, port, proto,
                plugin == null || plugin.isEmpty() ? "" : " plugin " + pluginName);
    }

    @Override
    public Port clone() {
        try {
            return (Port) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public int compareTo(Port another) {
        return Long.compare(delay, another.delay);
    }

    @Override
    public String toString() {
        return mainInfo() + " delay " + delay;
    }
}
