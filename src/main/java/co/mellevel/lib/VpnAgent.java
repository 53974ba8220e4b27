package co.mellevel.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import app.util.KvStoreHolder;
import app.util.Logger;
import app.util2.BroadcastUtil;
import app.vpn.ServerConfig;
import app.vpn.VpnActionKeys;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;
import app.vpn2.ConnectionLogTask;
import app.vpn2.PluginResolver;
import app.vpn2.ServerListLoader;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.net.STEP;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import vpn.Refreshable;
import vpn.ServerConnectivityChecker;
import vpn.VpnListener;

/**
 * Entry point of the VPN SDK: picks a server, starts ACVpnService with the extras it reads and
 * relays the service's status and activate broadcasts to the registered VpnListeners.
 * Status codes: 0 off, 2/4 connecting, 8 connected, 9 reconnecting, 11 error; the SSR engine
 * reports 12/13 and WireGuard 14/15 for connected/failed, relayed as 8 and 0.
 */
public class VpnAgent implements Refreshable {

    private static final long DEFAULT_CONNECT_TIMEOUT = 30000L;

    /** Set while a connect waits for the user to allow the VPN (VpnService.prepare). */
    public static boolean pendingConnectNow = false;

    private static volatile VpnAgent instance;

    private final Context context;
    private final List<VpnListener> listeners = new CopyOnWriteArrayList<>();
    private volatile VpnServer selectedServer;
    private volatile VpnServer connectedServer;
    private volatile boolean autoSelectServer = true;
    private volatile String currentProtocol;
    private volatile int status = 0;
    /** Set by the OpenVPN engine when the network changed while connected. */
    public volatile boolean netChanged = false;

    private VpnAgent(Context context) {
        this.context = context;
        VpnUserState.appContext = context;
        VpnUserState.userToken = VpnSettings.getUserIp(context);
        VpnUserState.loadUserInfo(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(VpnActionKeys.getBroadcastStatusAction(context));
        filter.addAction(VpnActionKeys.getActivateAction(context));
        BroadcastUtil.register(context, new StatusReceiver(), filter);
    }

    public static VpnAgent getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnAgent.class) {
                if (instance == null) {
                    Context app = context.getApplicationContext();
                    instance = new VpnAgent(app != null ? app : context);
                }
            }
        }
        return instance;
    }

    public void addListener(VpnListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(VpnListener listener) {
        listeners.remove(listener);
    }

    /** Connects to the auto-selected server of the current protocol. */
    public boolean connect() {
        autoSelectServer = true;
        return connect(null);
    }

    /**
     * Connects to the given server, or picks one of the current protocol when null. Returns false
     * when there is no server, or when the user first has to allow the VPN: the prepare intent then
     * goes to the listeners through onVpnIntent and pendingConnectNow is raised.
     */
    public boolean connect(VpnServer server) {
        String protocol = getCurrentProtocol();
        if (server == null) {
            autoSelectServer = true;
            server = pickServer(protocol);
        } else {
            autoSelectServer = false;
            if (!TextUtils.isEmpty(server.protocol)) {
                protocol = server.protocol;
                currentProtocol = protocol;
            }
        }
        if (server == null) {
            Logger.warn("VpnAgent", "no server for %s", protocol);
            for (VpnListener l : listeners) {
                l.onError(11, "no_server");
            }
            return false;
        }
        selectedServer = server;
        for (VpnListener l : listeners) {
            l.onServerSelected(server);
        }

        Intent prepare = VpnService.prepare(context);
        if (prepare != null) {
            pendingConnectNow = true;
            for (VpnListener l : listeners) {
                l.onVpnIntent(prepare);
            }
            return false;
        }
        pendingConnectNow = false;

        Port port = pickPort(server);
        if (port == null) {
            for (VpnListener l : listeners) {
                l.onError(11, "no_port");
            }
            return false;
        }
        KvStoreHolder.getKvStore(context).encode("connect_session", UUID.randomUUID().toString());
        VpnSettings.setConnectTimeStamp(context, System.currentTimeMillis());

        Intent intent = new Intent(context, ACVpnService.class);
        intent.putExtra("protocol", protocol);
        intent.putExtra("connect_port", port);
        intent.putExtra("server_ike", server.ike);
        intent.putExtra("server_esp", server.esp);
        boolean foreground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        intent.putExtra("foreground_service", foreground);
        status = 2;
        for (VpnListener l : listeners) {
            l.onConnecting(server);
        }
        if (foreground) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        return true;
    }

    /** Stops the tunnel and the service. */
    public void disconnect() {
        ACVpnService.disconnect(false);
        context.stopService(new Intent(context, ACVpnService.class));
        if (status != 0) {
            onStatus(getCurrentProtocol(), 0, null);
        }
    }

    /** Connects again to the selected server (or a new pick when auto-selecting). */
    public void reconnect() {
        VpnServer server = autoSelectServer ? null : selectedServer;
        ACVpnService.disconnect(true);
        connect(server);
    }

    /** Called by an engine whose start failed before any status was reported. */
    public void onStartFailed() {
        status = 0;
        for (VpnListener l : listeners) {
            l.onError(11, "start_failed");
        }
    }

    public boolean isServiceRunning() {
        return ACVpnService.isConnected();
    }

    public boolean isConnected() {
        return status == 8 && ACVpnService.isConnected();
    }

    public String getCurrentProtocol() {
        if (TextUtils.isEmpty(currentProtocol)) {
            currentProtocol = VpnSettings.getPreferredProtocol(context, VpnUserState.isVipActive());
        }
        return currentProtocol;
    }

    public void switchProtocol(String protocol, boolean vip) {
        if (TextUtils.isEmpty(protocol)) {
            return;
        }
        VpnSettings.setPreferredProtocol(context, protocol, vip);
        currentProtocol = protocol;
    }

    public void switchToIpsec() {
        switchProtocol("ipsec", VpnUserState.isVipActive());
    }

    public void switchToOv() {
        switchProtocol("ov", VpnUserState.isVipActive());
    }

    /** The server's connect priority may switch the protocol while the default is applied. */
    public boolean isForceSwitchProtocol() {
        return VpnSettings.isApplyDefaultProtocol(context);
    }

    /** Turns a protocol on or off as offered by the server list. */
    public void saveProtocolPreference(boolean enabled, String protocol) {
        if ("ov".equals(protocol)) {
            VpnSettings.setOvEnabled(context, enabled);
        } else if ("ipsec".equals(protocol)) {
            VpnSettings.setIpsecEnabled(context, enabled);
        } else if ("ssr".equals(protocol)) {
            VpnSettings.setSsrEnabled(context, enabled);
        } else if ("issr".equals(protocol)) {
            VpnSettings.setIssrEnabled(context, enabled);
        } else if ("wg".equals(protocol)) {
            VpnSettings.setWgEnabled(context, enabled);
        }
    }

    public VpnServer getSelectedServer() {
        return selectedServer;
    }

    public void setSelectedServer(VpnServer server) {
        selectedServer = server;
        autoSelectServer = server == null;
    }

    public VpnServer getConnectedServer() {
        return connectedServer;
    }

    public boolean isAutoSelectServer() {
        return autoSelectServer;
    }

    /**
     * Withholds VIP servers once VIP has ended: they leave the server lists, and a VIP server
     * selected by hand gives way to auto-selection.
     */
    public void filterFreeServers(boolean filter) {
        if (!filter) {
            return;
        }
        List[] lists = {VpnUserState.ovServers, VpnUserState.ipsecServers, VpnUserState.ssrServers,
                VpnUserState.issrServers, VpnUserState.wgServers, VpnUserState.ovServersCache,
                VpnUserState.ipsecServersCache, VpnUserState.ssrServersCache,
                VpnUserState.issrServersCache, VpnUserState.wgServersCache};
        for (List list : lists) {
            if (list == null) {
                continue;
            }
            synchronized (list) {
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Object o = it.next();
                    if (o instanceof VpnServer && ((VpnServer) o).isVipServer) {
                        it.remove();
                    }
                }
            }
        }
        VpnServer server = selectedServer;
        if (server != null && server.isVipServer) {
            selectedServer = null;
            autoSelectServer = true;
        }
    }

    /** Loads the server list and pings it. */
    public void preparePing(boolean force) {
        if (force) {
            VpnSettings.setKeyPingServerTime(context, 0);
        }
        PriorityExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH, true));
    }

    public void reportEventWithParams(String event, Map params) {
        Map<String, String> attr = new HashMap<>();
        if (params != null) {
            for (Object k : params.keySet()) {
                Object v = params.get(k);
                attr.put(String.valueOf(k), v == null ? "" : String.valueOf(v));
            }
        }
        attr.put("conn_id", getConnectId());
        attr.put("protocol", getCurrentProtocol());
        StatAgent.onEvent(context, event, attr);
    }

    public void reportDisconnect(String reason) {
        Map<String, String> params = new HashMap<>();
        params.put("reason", reason);
        VpnServer server = connectedServer != null ? connectedServer : selectedServer;
        if (server != null) {
            params.put("host_ip", server.host);
        }
        reportEventWithParams("vpn_5_disconnect", params);
    }

    public String getConnectId() {
        return KvStoreHolder.getKvStore(context).decodeString("connect_session", "");
    }

    /** The account prefix of the VPN user name: the user group from the server config. */
    public String getUserNamePrefix() {
        return VpnSettings.getUserGroup(context);
    }

    /** Connect timeout in ms, lengthened by the rush-hour sync wait (seconds) when one applies. */
    public long getConnectTimeout(Context context) {
        int sync = ServerConfig.getRushHourSyncTimeout(context);
        return DEFAULT_CONNECT_TIMEOUT + (sync > 0 ? sync * 1000L : 0L);
    }

    /** The local plugin proxy the API falls back on while the VPN is off: none in this build. */
    public PluginResolver getSpeedMonitor() {
        return null;
    }

    /** Called by the OpenVPN engine with the plugin class it loads; nothing reads it here. */
    public void setPluginClass(String className) {
    }

    /** Called by ACVpnService on revoke; the agent keeps no state to reset. */
    @Override
    public void refresh() {
    }

    /** The servers of a protocol the user may use: VIP servers only while VIP is active. */
    public List<VpnServer> getAllowedServers(String protocol) {
        List servers = VpnUserState.getServersByType(context, protocol);
        List<VpnServer> allowed = new ArrayList<>();
        boolean vip = VpnUserState.isVipActive();
        synchronized (servers) {
            for (Object o : new ArrayList<Object>(servers)) {
                if (o instanceof VpnServer && (vip || !((VpnServer) o).isVipServer)) {
                    allowed.add((VpnServer) o);
                }
            }
        }
        return allowed;
    }

    private VpnServer pickServer(String protocol) {
        VpnServer best = null;
        for (VpnServer s : getAllowedServers(protocol)) {
            if (s.type != VpnServer.TYPE_SERVER) {
                continue;
            }
            if (best == null || (s.delay > 0 && (best.delay <= 0 || s.delay < best.delay))) {
                best = s;
            }
        }
        return best;
    }

    private static Port pickPort(VpnServer server) {
        Port best = null;
        for (Port p : server.getTotalPorts()) {
            if (best == null || (p.delay > 0 && (best.delay <= 0 || p.delay < best.delay))) {
                best = p;
            }
        }
        return best;
    }

    private void onStatus(String protocol, int code, String error) {
        if (code == 12 || code == 14) {
            code = 8;
        } else if (code == 13 || code == 15) {
            for (VpnListener l : listeners) {
                l.onError(code, error);
            }
            code = 0;
        } else if (code == 11) {
            for (VpnListener l : listeners) {
                l.onError(code, error);
            }
            return;
        }
        if (code == status) {
            return;
        }
        status = code;
        for (VpnListener l : listeners) {
            l.onStatusChanged(code);
        }
        if (code == 8) {
            connectedServer = selectedServer;
            for (VpnListener l : listeners) {
                l.onConnected();
            }
            // A completed connection is logged (with the connect counts) and probed through the tunnel.
            VpnSettings.resetDailyConnectCountIfNeeded(context);
            ConnectionLogTask log = connectedServer == null ? null : new ConnectionLogTask.Builder(context)
                    .setServer(connectedServer).setPort(pickPort(connectedServer))
                    .setTime(VpnSettings.getConnectTimeStamp(context))
                    .setConnCount(VpnSettings.getVisibleConnectCount(context) + 1)
                    .setDailyConnCount(VpnSettings.getDailyConnectCount(context) + 1).setSid(getConnectId()).build();
            if (log != null) {
                PriorityExecutor.getInstance().execute(log);
            }
            ServerConnectivityChecker.getInstance().checkUrls(connectedServer);
        } else if (code == 0) {
            VpnServer last = connectedServer != null ? connectedServer : selectedServer;
            connectedServer = null;
            for (VpnListener l : listeners) {
                l.onServerDisconnected(last);
                l.onDisconnected();
            }
        }
    }

    private class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, VpnActionKeys.getBroadcastStatusAction(context))) {
                onStatus(intent.getStringExtra("protocol"), intent.getIntExtra("status", 0),
                        intent.getStringExtra("error"));
            } else if (TextUtils.equals(action, VpnActionKeys.getActivateAction(context))) {
                Object step = intent.getSerializableExtra("step");
                if (step instanceof STEP) {
                    for (VpnListener l : listeners) {
                        l.onCheckResult(((STEP) step).mStepNum, ((STEP) step).mStepInfo);
                    }
                }
            }
        }
    }
}
