/*
 * Chain checker of type 1 that picks a random unblocked proxy node and builds a keepalive request
 * through it for the url its child passed on.
 */
package co.mellevel.lib.serverguard;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

class NodeChecker extends AliveChecker {
    NodeChecker(AliveChecker parent) {
        super(1, parent);
    }

    @Override
    public boolean allowsRetry() {
        return false;
    }

    @Override
    public String nextCandidate() {
        ArrayList<String> ips = unblockedNodes();
        if (ips.isEmpty()) {
            return null;
        }

        if (!hasQuota()) {
            return null;
        }

        consume();
        if (ips.size() == 1) {
            return ips.get(0);
        }

        return ips.get(new Random().nextInt(ips.size()));
    }

    @Override
    public String buildUrl(String baseUrl, String arg) {
        try {
            // A null or empty target yields null, which dispatch treats as no candidate; for
            // example, when no image is unblocked the first dispatch passes null here and the
            // round ends in onAllFailed.
            if (arg == null || arg.length() <= 0)
                return null;
            StringBuilder stringBuilder = new StringBuilder();
            // Node addresses are proxy urls (https://host/) or bare hosts.
            String base = baseUrl.contains("://") ? baseUrl : "https://" + baseUrl;
            stringBuilder.append(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
            stringBuilder.append("/mms/config/v2/proxy/keepalive/images?url=").append(URLEncoder.encode(arg, "UTF-8"));
            return stringBuilder.toString();
        } catch (UnsupportedEncodingException ignored) {
            return null;
        }
    }

    ArrayList<String> unblockedNodes() {
        ArrayList<String> res = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) {
            String ip = (String) candidates.get(i);
            if (!isIpBlocked(ip)) {
                res.add(ip);
            }
        }
        return res;
    }
}
