/*
 * Measures TCP connect time to every port of every VPN server, using non-blocking SocketChannels
 * on one Selector. setServers adds one target per port and must run before start. runTest opens
 * all connections, polls until each target is settled or 5000 ms pass, and closes everything.
 * applyDelays then writes weighted delays into the shared Port objects and sets each server's
 * delay from its first port after sorting. start unregisters the sockets from ACVpnService after
 * the whole run.
 */
package probe;

import app.util.Logger;

import app.vpn.PingConfig;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TcpPinger {
    private static final String TAG = "TAG_tcp-ping";
    private final List<TcpTarget> targets = new ArrayList<>();
    private List servers;
    private final PingConfig weighter;

    public TcpPinger(PingConfig weighter) {
        this.weighter = weighter;
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only targets that connected and have a receive time get a delay: receivedTime minus
     * sentTime, weighted by getOvTcpWeightedPing when there is no plugin and by
     * getOvPluginWeightedPing otherwise. For example, sent at 2000 and connected at 2045 gives 45
     * before weighting. No retry round follows.
     */
    private void applyDelays() {
        for (TcpTarget target : targets) {
            if (!target.responded || target.receivedTime == 0) {
                target.port.delay = -1;
            } else {
                String protocol = target.server.protocol;
                long ping = (target.receivedTime - target.sentTime);
                if (TextUtils.isEmpty(target.port.plugin)) {
                    Logger.warn(TAG, "original %s server %s/%s ping %d", protocol, target.port.host,
                            target.server.flag, ping);
                    ping = weighter.getOvTcpWeightedPing(ping);
                    Logger.warn(TAG, "weighted %s server %s/%s ping %d", protocol, target.port.host,
                            target.server.flag, ping);
                } else {
                    Logger.warn(TAG, "original %s plugin server %s/%s ping %d", protocol, target.port.host,
                            target.server.flag, ping);
                    ping = weighter.getOvPluginWeightedPing(ping);
                    Logger.warn(TAG, "weighted %s plugin server %s/%s ping %d", protocol, target.port.host,
                            target.server.flag, ping);
                }
                target.port.delay = ping;
            }
        }

        // After removeInvalidPorts, the ports are sorted in Port's own order, and the first port's
        // delay, cast to int, becomes the server delay; a null or empty list gives -1.
        for (VpnServer server : (List<VpnServer>) servers) {
            server.removeInvalidPorts();
            List<Port> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                Collections.sort(ports);
                server.delay = (int) ports.get(0).delay;
            } else {
                server.delay = -1;
            }
        }
    }

    private boolean allResponded() {
        for (TcpTarget target : targets) {
            if (!target.responded) {
                return false;
            }
        }
        return true;
    }

    /**
     * A target is settled with a time when it is already connected or when finishConnect succeeds.
     * If it is neither connected nor pending, it is settled without a time and ends at -1. If
     * finishConnect returns false, it stays pending for a later pass. A thrown error, such as a
     * refused connection, settles it without a time, closes the channel and returns false so the
     * caller cancels the key.
     */
    private boolean checkConnect(SocketChannel channel, TcpTarget target) {
        if (target.responded) {
            return true;
        }

        try {
            if (channel.isConnected()) {
                target.responded = true;
                target.receivedTime = System.currentTimeMillis();
            } else {
                if (channel.isConnectionPending()) {
                    if (channel.finishConnect()) {
                        target.responded = true;
                        target.receivedTime = System.currentTimeMillis();
                    }
                } else {
                    target.responded = true;
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, channel.socket().getRemoteSocketAddress() + ":" + e.getMessage());
            target.responded = true;
            closeQuietly(channel);
            return false;
        }
        return true;
    }

    /**
     * Each pass checks every channel, and select waits up to 150 ms. The 5000 ms deadline starts
     * only after all connects were issued, and applyDelays runs even if the loop threw.
     */
    private void runTest() {
        Selector selector = null;
        Map<Channel, TcpTarget> channels = new HashMap<>();
        try {
            selector = Selector.open();
            setupChannels(channels, selector);
            long end = System.currentTimeMillis() + 5000L;
            int n = 150;
            do {
                if (System.currentTimeMillis() >= end) {
                    break;
                }
                selector.select(n);
                selector.selectedKeys().clear();
                for (Map.Entry<Channel, TcpTarget> entry : channels.entrySet()) {
                    if (entry.getKey() instanceof SocketChannel
                            && !checkConnect((SocketChannel) entry.getKey(), entry.getValue())) {
                        ((SocketChannel) entry.getKey()).keyFor(selector).cancel();
                    }
                }
            } while (!allResponded());
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (selector != null) {
                closeQuietly(selector);
            }

            for (Map.Entry<Channel, TcpTarget> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }
        applyDelays();
    }

    /**
     * sentTime is stamped before the socket is protected and connect is called, so that setup
     * counts toward the delay. A channel that fails to open is closed and left out of the map; its
     * target is never settled, so the loop runs to the deadline and the target ends at -1.
     * pollConnects runs after each connect to handle connections that have already completed.
     */
    private void setupChannels(Map<Channel, TcpTarget> channels, Selector selector) {
        for (TcpTarget target : targets) {
            InetSocketAddress socketAddress = new InetSocketAddress(target.server.host, target.port.port);
            SocketChannel socketChannel = null;
            try {
                socketChannel = SocketChannel.open();
                socketChannel.configureBlocking(false);
                target.sentTime = System.currentTimeMillis();
                ACVpnService.protectTcpSocket(this, socketChannel.socket());
                socketChannel.connect(socketAddress);
                // 初始化中断位（监听）
                socketChannel.register(selector, SelectionKey.OP_CONNECT);
                channels.put(socketChannel, target);
            } catch (Throwable t) {
                Logger.warn(TAG, "TCP exception on " + socketAddress + ":" + t.getMessage());
                closeQuietly(socketChannel);
            }
            pollConnects(channels, selector);
        }
    }

    /**
     * Checks only the keys reported ready by a non-blocking selectNow; a failing select skips this
     * pass.
     */
    private void pollConnects(Map<Channel, TcpTarget> channels, Selector selector) {
        try {
            selector.selectNow();
        } catch (Throwable e) {
            return;
        }
        for (SelectionKey key : selector.selectedKeys()) {
            SocketChannel channel = (SocketChannel) key.channel();
            TcpTarget target = channels.get(channel);
            if (target != null && !checkConnect(channel, target)) {
                key.cancel();
            }
        }
        selector.selectedKeys().clear();
    }

    /**
     * Every port of each server that has ports becomes a target; the server list is kept so
     * applyDelays can set server delays afterwards.
     */
    public void setServers(List servers, Context ctx) {
        this.servers = servers;
        for (VpnServer server : (List<VpnServer>) servers) {
            List<Port> ports = server.getTotalPorts();
            if (ports == null || ports.isEmpty()) {
                continue;
            }
            for (Port port : ports) {
                targets.add(new TcpTarget(server, port));
            }
        }
    }

    public void start() {
        runTest();
        ACVpnService.unregisterSockets(this);
    }

    /**
     * responded also becomes true on failures, so a nonzero receivedTime is what marks a real
     * connection.
     */
    private static class TcpTarget {
        private final VpnServer server;
        private final Port port;
        private boolean responded = false;
        private long sentTime;
        private long receivedTime = 0;

        TcpTarget(VpnServer server, Port port) {
            this.server = server;
            this.port = port;
        }
    }
}
