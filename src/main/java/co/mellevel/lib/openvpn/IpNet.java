package co.mellevel.lib.openvpn;

import java.util.Locale;

/**
 * An IPv4 address with a prefix length, as OpenVPN reports addresses and routes.
 */
public class IpNet {
    public String address;
    public int prefix;

    public IpNet(String address, String mask) {
        this.address = address;
        long m = toLong(mask);
        // a mask of leading ones gives its length; anything else is taken as a host (/32)
        long inverted = ~m & 0xffffffffL;
        this.prefix = ((inverted + 1) & inverted) == 0 ? 32 - Long.bitCount(inverted) : 32;
    }

    public IpNet(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public static long toLong(String ip) {
        String[] parts = ip.split("\\.");
        long value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (Long.parseLong(parts[i]) & 0xff);
        }
        return value;
    }

    public long toLong() {
        return toLong(address);
    }

    /** Clears the host bits, so the address names the network. */
    public void normalize() {
        long mask = prefix == 0 ? 0 : (0xffffffffL << (32 - prefix)) & 0xffffffffL;
        long net = toLong() & mask;
        address = String.format(Locale.US, "%d.%d.%d.%d", (net >> 24) & 0xff, (net >> 16) & 0xff, (net >> 8) & 0xff, net & 0xff);
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s/%d", address, prefix);
    }
}
