package app.dns;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ssl.SslUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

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
        String label = md5Hex(key + "#" + minLength + "#" + day);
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

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
