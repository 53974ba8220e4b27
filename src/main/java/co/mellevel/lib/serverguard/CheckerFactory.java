/*
 * Builds the two-level checker chain for a host: an image checker whose parent is a node checker
 * with no parent. Fetches start with a public image and fall back to the proxy nodes, and each
 * checker may take one candidate per round.
 */
package co.mellevel.lib.serverguard;

import co.mellevel.lib.proxy.core.ApiProxy;

import java.util.ArrayList;
import java.util.List;

abstract class CheckerFactory {
    static AliveChecker create(String host, AliveModel model) {
        return buildImageChecker(model, buildNodeChecker(host, model, null));
    }

    private static NodeChecker buildNodeChecker(String host, AliveModel model, AliveChecker parent) {
        NodeChecker checker = new NodeChecker(parent);
        // Only each proxy's address string is kept as a candidate.
        List<ApiProxy> proxies = new ProxyNodeSelector().getNodes(host, model);
        List<String> nodes = new ArrayList<>();
        if (proxies != null) {
            for (ApiProxy proxy : proxies) {
                nodes.add(proxy.getProxy());
            }
        }
        checker.setCandidates(nodes);
        checker.setLimit(1);
        return checker;
    }

    private static ImageChecker buildImageChecker(AliveModel model, AliveChecker parent) {
        ImageChecker imageChecker = new ImageChecker(parent);
        imageChecker.setCandidates(model.getPublicImgs());
        imageChecker.setLimit(1);
        return imageChecker;
    }
}
