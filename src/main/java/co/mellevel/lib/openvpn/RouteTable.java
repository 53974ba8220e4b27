package co.mellevel.lib.openvpn;

import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import co.mellevel.lib.strongswan.NetworkAddress;
import co.mellevel.lib.strongswan.RouteSet;

/**
 * Routes OpenVPN pushes, each into the tunnel (included) or around it (excluded). entries() gives
 * the included space minus the excluded one, as the subnets the VpnService builder takes.
 */
public class RouteTable {
    private final List<Route> routes = new ArrayList<>();

    public static class Route {
        public final String address;
        /** The prefix length handed to VpnService.Builder.addRoute. */
        public final int tun;
        public final boolean included;

        public Route(IpNet net, boolean included) {
            this(net.address, net.prefix, included);
        }

        Route(String address, int prefix, boolean included) {
            this.address = address;
            this.tun = prefix;
            this.included = included;
        }

        NetworkAddress toNetwork() {
            try {
                return new NetworkAddress(address, tun);
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public boolean overlaps(Route other) {
            NetworkAddress a = toNetwork();
            NetworkAddress b = other.toNetwork();
            return a.bits() == b.bits() && a.from().compareTo(b.to()) <= 0 && b.from().compareTo(a.to()) <= 0;
        }

        public String ipv4() {
            return address;
        }

        public String ipv6() {
            return address;
        }

        @Override
        public String toString() {
            return address + "/" + tun;
        }
    }

    public void add(IpNet net, boolean included) {
        routes.add(new Route(net, included));
    }

    public void addV6(Inet6Address address, int prefix, boolean included) {
        routes.add(new Route(address.getHostAddress(), prefix, included));
    }

    public Collection<String> list(boolean included) {
        List<String> out = new ArrayList<>();
        for (Route r : routes) {
            if (r.included == included) {
                out.add(r.toString());
            }
        }
        return out;
    }

    public Collection<Route> entries() {
        RouteSet in = new RouteSet();
        RouteSet out = new RouteSet();
        for (Route r : routes) {
            (r.included ? in : out).add(r.toNetwork());
        }
        in.exclude(out);
        List<Route> result = new ArrayList<>();
        for (NetworkAddress n : in.getNetworks()) {
            result.add(new Route(n.getAddress().getHostAddress(), n.getPrefix(), true));
        }
        return result;
    }

    public void clear() {
        routes.clear();
    }
}
