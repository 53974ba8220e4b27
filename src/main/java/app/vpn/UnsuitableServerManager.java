package app.vpn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import co.mellevel.lib.model.VpnServer;

/**
 * Servers set aside as unsuitable for now, grouped by VpnHelper.getServerKey; saveBackupServers
 * keeps them as the backup list.
 */
public final class UnsuitableServerManager {
    public static final Map<String, List<VpnServer>> serverMap = new ConcurrentHashMap<>();

    private UnsuitableServerManager() {
    }
}
