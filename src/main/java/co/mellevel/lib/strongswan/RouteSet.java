package co.mellevel.lib.strongswan;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of address ranges, kept sorted and merged, that can be cut by another set and turned back
 * into the fewest subnets.
 */
public class RouteSet {
    /** Each range is {from, to, bits}; bits tells IPv4 (32) from IPv6 (128). */
    private final List<BigInteger[]> ranges = new ArrayList<>();

    public void add(NetworkAddress address) {
        addRange(address.from(), address.to(), address.bits());
    }

    public void addSet(RouteSet set) {
        for (BigInteger[] r : set.ranges) {
            addRange(r[0], r[1], r[2].intValue());
        }
    }

    public void addList(List list) {
        for (Object o : list) {
            add((NetworkAddress) o);
        }
    }

    public void exclude(RouteSet set) {
        for (BigInteger[] cut : set.ranges) {
            List<BigInteger[]> next = new ArrayList<>();
            for (BigInteger[] r : ranges) {
                if (!r[2].equals(cut[2]) || cut[1].compareTo(r[0]) < 0 || cut[0].compareTo(r[1]) > 0) {
                    next.add(r);
                    continue;
                }
                if (cut[0].compareTo(r[0]) > 0) {
                    next.add(new BigInteger[]{r[0], cut[0].subtract(BigInteger.ONE), r[2]});
                }
                if (cut[1].compareTo(r[1]) < 0) {
                    next.add(new BigInteger[]{cut[1].add(BigInteger.ONE), r[1], r[2]});
                }
            }
            ranges.clear();
            ranges.addAll(next);
        }
    }

    public int size() {
        return ranges.size();
    }

    public List<NetworkAddress> getNetworks() {
        List<NetworkAddress> networks = new ArrayList<>();
        for (BigInteger[] r : ranges) {
            int bits = r[2].intValue();
            BigInteger from = r[0];
            while (from.compareTo(r[1]) <= 0) {
                // the largest aligned block starting at from that stays within the range
                int host = from.signum() == 0 ? bits : Math.min(bits, from.getLowestSetBit());
                while (host > 0 && from.add(BigInteger.ONE.shiftLeft(host)).subtract(BigInteger.ONE).compareTo(r[1]) > 0) {
                    host--;
                }
                networks.add(new NetworkAddress(toAddress(from, bits), bits - host));
                from = from.add(BigInteger.ONE.shiftLeft(host));
            }
        }
        return networks;
    }

    private void addRange(BigInteger from, BigInteger to, int bits) {
        BigInteger family = BigInteger.valueOf(bits);
        ranges.add(new BigInteger[]{from, to, family});
        Collections.sort(ranges, (a, b) -> a[2].equals(b[2]) ? a[0].compareTo(b[0]) : a[2].compareTo(b[2]));
        List<BigInteger[]> merged = new ArrayList<>();
        for (BigInteger[] r : ranges) {
            BigInteger[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && last[2].equals(r[2]) && r[0].compareTo(last[1].add(BigInteger.ONE)) <= 0) {
                last[1] = last[1].max(r[1]);
            } else {
                merged.add(new BigInteger[]{r[0], r[1], r[2]});
            }
        }
        ranges.clear();
        ranges.addAll(merged);
    }

    private static InetAddress toAddress(BigInteger value, int bits) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[bits / 8];
        int n = Math.min(raw.length, out.length);
        System.arraycopy(raw, raw.length - n, out, out.length - n, n);
        try {
            return InetAddress.getByAddress(out);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
