package co.mellevel.lib.traceroute;

/**
 * One hop of a trace: its address, round trip in ms, and whether it answered.
 */
public class TraceRouteContainer {
    private String hostname;
    private final String ip;
    private final float ms;
    private final boolean isSuccessful;

    public TraceRouteContainer(String hostname, String ip, float ms, boolean isSuccessful) {
        this.hostname = hostname;
        this.ip = ip;
        this.ms = ms;
        this.isSuccessful = isSuccessful;
    }

    public String getIp() {
        return ip;
    }

    public float getMs() {
        return ms;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
