/*
 * Chooses the proxy list for a host from the model, preferring the nodes map and falling back to
 * the per-host ip lists turned into proxies. getNodes never returns null, while containsNode tests
 * a key against the chosen list.
 */
package co.mellevel.lib.serverguard;

import android.text.TextUtils;

import app.util.Logger;

import co.mellevel.lib.proxy.core.ApiProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ProxyNodeSelector {

    private List loadNodes(String str, AliveModel aliveModel) {
        List apiProxies = new ArrayList();
        Map<String, List<ApiProxy>> nodes = aliveModel.getNodes();
        // Any non-empty nodes map wins, even when it has neither the host nor DEFAULT; then the
        // result is null.
        if (nodes != null && nodes.size() > 0) {
            List<ApiProxy> list = nodes.get(str);
            list = list == null ? nodes.get("DEFAULT") : list;
            Logger.info("DNSG-AIS", "v1 proxy: return nodes=" + list);
            return list;
        }
        List<String> list2 = aliveModel.getIp().get(str);
        List<String> ips = list2 == null ? aliveModel.getIp().get("COMMON") : list2;
        if (ips != null && ips.size() > 0) {
            for (String str2 : ips) {
                // A v0 entry is a bare ip; as a proxy it needs the scheme and path of a base url.
                apiProxies.add(new ApiProxy.Builder().withProxy("https://" + str2 + "/").withCert("ignore").withSource(2).build());
            }
        }
        Logger.info("DNSG-AIS", "v0 proxy: return nodes=" + apiProxies);
        return apiProxies;
    }

    List getNodes(String host, AliveModel model) {
        List list = loadNodes(host, model);
        if (list != null) {
            return list;
        }
        Logger.warn("DNSG-AIS", "do not get ip list!");
        return new ArrayList();
    }

    boolean containsNode(String host, AliveModel model, String key) {
        List list = loadNodes(host, model);
        // Matches when the key occurs anywhere in the list's string form, not only as a whole
        // entry.
        return list != null && !TextUtils.isEmpty(key) && list.toString().contains(key);
    }
}
