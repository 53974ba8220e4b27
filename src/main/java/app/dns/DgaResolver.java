package app.dns;

import android.content.Context;
import android.text.TextUtils;

import app.vpn.CryptoUtils;
import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.ssl.SslUtil;

/**
 * Domain generation for the DNS proxy pool. A dga node names a key, a zone (its "index" part) and
 * a salt (its "minLength" part); each UTC day the key maps to a new label under the zone, and the
 * label's CNAME names the proxy host.
 */
public final class DgaResolver {
    /** System property "host" or "host:port" of the resolver the Do53 queries go to. */
    public static final String DNS_SERVER_PROPERTY = "app.dns.server";
    private static final int DEFAULT_DNS_PORT = 53;

    private DgaResolver() {
    }

    public static String buildDgaDomain(Context context, String key, String index, int minLength) {
        long day = System.currentTimeMillis() / 86_400_000L;
        String label = CryptoUtils.md5Hex(key + "#" + minLength + "#" + day);
        return label + "." + index;
    }

    /**
     * The configured resolver, else the first IPv4 DNS server of the active network.
     */
    public static String getDnsServer(Context context) {
        String configured = System.getProperty(DNS_SERVER_PROPERTY);
        if (!TextUtils.isEmpty(configured)) {
            int colon = configured.lastIndexOf(':');
            return colon > 0 ? configured.substring(0, colon) : configured;
        }
        return SslUtil.getSystemDns(context);
    }

    public static int getDnsPort(Context context) {
        String configured = System.getProperty(DNS_SERVER_PROPERTY);
        if (!TextUtils.isEmpty(configured)) {
            int colon = configured.lastIndexOf(':');
            if (colon > 0) {
                try {
                    return Integer.parseInt(configured.substring(colon + 1));
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return DEFAULT_DNS_PORT;
    }

    /**
     * The CNAME target is the proxy host; ini, cert, port and hhst stay the configured proxy's.
     */
    public static void resolveCname(Context context, String domain, String cname, DnsResultListener listener) {
        String host = cname == null ? "" : cname.trim();
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        if (TextUtils.isEmpty(host)) {
            listener.onError(domain, "empty CNAME");
            return;
        }
        listener.onResult(domain, host, "", "", -1, "");
    }

    /**
     * The proxy an answer for the configured proxy names: each empty field, and a negative port,
     * keeps the configured proxy's value.
     */
    public static ApiProxy buildProxy(ApiProxy proxy, String key, String host, String ini, String cert, int port,
                                      String hhst, int source) {
        return new ApiProxy.Builder()
                .withProxy(TextUtils.isEmpty(host) ? proxy.getProxy() : "https://" + host + "/")
                .withCert(TextUtils.isEmpty(cert) ? proxy.getCert() : cert)
                .withApi(proxy.getApi())
                .withVip(proxy.isVip())
                .withIni(TextUtils.isEmpty(ini) ? proxy.getIni() : ini)
                .withHhst(TextUtils.isEmpty(hhst) ? proxy.getHhst() : hhst)
                .withPort(port < 0 ? proxy.getPort() : port)
                .withPingEnable(proxy.isPingEnable())
                .withSource(source)
                .withDga(key)
                .build();
    }
}
