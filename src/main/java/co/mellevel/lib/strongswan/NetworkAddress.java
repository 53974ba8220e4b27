package co.mellevel.lib.strongswan;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An address with a prefix length (a subnet), IPv4 or IPv6.
 */
public class NetworkAddress {
    private final InetAddress address;
    private final int prefix;

    public NetworkAddress(String address, int prefix) throws UnknownHostException {
        this(InetAddress.getByName(address), prefix);
    }

    NetworkAddress(InetAddress address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getPrefix() {
        return prefix;
    }

    public int bits() {
        return address.getAddress().length * 8;
    }

    /** First address of the subnet. */
    public BigInteger from() {
        BigInteger value = new BigInteger(1, address.getAddress());
        int host = bits() - prefix;
        return value.shiftRight(host).shiftLeft(host);
    }

    /** Last address of the subnet. */
    public BigInteger to() {
        int host = bits() - prefix;
        return from().add(BigInteger.ONE.shiftLeft(host).subtract(BigInteger.ONE));
    }

    @Override
    public String toString() {
        return address.getHostAddress() + "/" + prefix;
    }
}
