package ssr;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONObject;

import app.vpn.VpnSettings;
import app.vpn.VpnUserState;
import co.mellevel.lib.model.SSRNodeInfo;

/**
 * The SSR / iSSR node settings (password, protocol, obfs, ports) from the server list config,
 * one per VIP state and flavour, kept in VpnSettings so they outlive the process.
 */
public final class AutoSwitchConfig {
    private static final SSRNodeInfo[] nodes = new SSRNodeInfo[4];
    private static volatile boolean loaded = false;

    private AutoSwitchConfig() {
    }

    private static int index(boolean vip, boolean issr) {
        return (vip ? 1 : 0) + (issr ? 2 : 0);
    }

    private static String key(boolean vip, boolean issr) {
        return (issr ? "issr_node_config" : "ssr_node_config") + (vip ? "_vip" : "");
    }

    public static synchronized void saveConfig(Context context, JSONObject config, boolean vip, boolean issr) {
        if (!loaded) {
            reload(context);
        }
        VpnSettings.setStringValue(context, key(vip, issr), config == null ? "" : config.toString());
        nodes[index(vip, issr)] = parse(config == null ? null : config.toString(), issr);
        loaded = true;
    }

    public static synchronized void reload(Context context) {
        for (int i = 0; i < 4; i++) {
            boolean vip = (i & 1) != 0;
            boolean issr = (i & 2) != 0;
            nodes[i] = parse(VpnSettings.getStringValue(context, key(vip, issr)), issr);
        }
        loaded = true;
    }

    /** The node for the given VIP state; never null, empty when nothing is configured. */
    public static synchronized SSRNodeInfo getNodeInfo(boolean vip, boolean issr) {
        if (!loaded && VpnUserState.appContext != null) {
            reload(VpnUserState.appContext);
        }
        SSRNodeInfo node = nodes[index(vip, issr)];
        if (node == null) {
            node = new SSRNodeInfo();
            node.isIssr = issr;
            nodes[index(vip, issr)] = node;
        }
        return node;
    }

    /** The node for the user's current VIP state. */
    public static SSRNodeInfo getActiveNodeInfo(boolean issr) {
        return getNodeInfo(VpnUserState.isVipActive(), issr);
    }

    private static SSRNodeInfo parse(String json, boolean issr) {
        SSRNodeInfo node = null;
        if (json != null && !json.isEmpty()) {
            try {
                node = new Gson().fromJson(json, SSRNodeInfo.class);
            } catch (RuntimeException e) {
                node = null;
            }
        }
        if (node == null) {
            node = new SSRNodeInfo();
        }
        node.isIssr = issr;
        return node;
    }
}
