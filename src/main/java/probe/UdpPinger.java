/*
 * Measures a UDP round trip to every port of every VPN server by sending a short datagram on a
 * connected non-blocking DatagramChannel and timing the first non-empty reply. setServers adds one
 * target per port and must run before start. runTest opens and sends on all channels, polls every
 * channel until each target is settled or 5000 ms pass, and closes them. applyDelays writes
 * weighted delays into the shared Port objects and sets each server's delay from its first port
 * after sorting. start unregisters the sockets after the run; there is no retry round.
 */
package probe;

import app.util.Logger;

import app.vpn.PingConfig;

import android.text.TextUtils;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UdpPinger {
    private static final String TAG = "TAG_udp-ping";
    private final List<UdpTarget> targets = new ArrayList<>();
    private List servers;
    private final PingConfig weighter;

    public UdpPinger(PingConfig weighter) {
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
     * A target with no receive time gets -1; this includes one settled by a read error, since
     * receivedTime stays at its default 0. Any other target gets receivedTime minus sentTime,
     * weighted by getIpsecWeightedPing without a plugin and by getOvPluginWeightedPing with one.
     * For example, a reply 120 ms after sending passes 120 to the weighting.
     */
    private void applyDelays() {
        for (UdpTarget target : targets) {
            if (!target.responded || target.receivedTime == 0) {
                target.port.delay = -1;
            } else {
                String protocol = target.server.protocol;
                long ping = (target.receivedTime - target.sentTime);
                if (TextUtils.isEmpty(target.port.plugin)) {
                    Logger.warn(TAG, "original %s server %s/%s ping %d", protocol, target.port.host,
                            target.server.flag, ping);
                    ping = weighter.getIpsecWeightedPing(ping);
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
        for (UdpTarget target : targets) {
            if (!target.responded) {
                return false;
            }
        }
        return true;
    }

    /**
     * The delay runs until the first reply datagram arrives. A closed port (ICMP unreachable)
     * marks the target answered without a time, so it ends up as a failure.
     */
    private boolean checkDatagram(DatagramChannel channel, UdpTarget target) {
        if (target.responded) {
            return true;
        }

        try {
            if (channel.isConnected()) {
                // A zero-length reply reads as 0 bytes, the same as no reply, so it does not
                // count. A reply longer than 512 bytes is cut to 512 but still counts.
                if (channel.read(ByteBuffer.allocate(512)) > 0) {
                    target.responded = true;
                    target.receivedTime = System.currentTimeMillis();
                }
            } else {
                // Leaves the target unanswered and has the caller cancel the key, so the target
                // waits until the deadline and ends at -1.
                return false;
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
     * Each pass checks every channel. Because only OP_READ is registered, select wakes on a reply
     * or after 150 ms. The 5000 ms deadline starts after all datagrams were sent, and applyDelays
     * runs even if the loop threw.
     */
    private void runTest() {
        Selector selector = null;
        Map<Channel, UdpTarget> channels = new HashMap<>();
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
                for (Map.Entry<Channel, UdpTarget> entry : channels.entrySet()) {
                    if (entry.getKey() instanceof DatagramChannel
                            && !checkDatagram((DatagramChannel) entry.getKey(), entry.getValue())) {
                        ((DatagramChannel) entry.getKey()).keyFor(selector).cancel();
                    }
                }
            } while (!allResponded());
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (selector != null) {
                closeQuietly(selector);
            }

            for (Map.Entry<Channel, UdpTarget> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }
        applyDelays();
    }

    /**
     * sentTime is stamped before the socket is protected and connected, so that setup counts
     * toward the delay. A channel that fails to open or send is closed and left out of the map;
     * its target never settles and ends at -1 after the deadline. pollReplies runs after each send
     * to catch early replies.
     */
    private void setupChannels(Map<Channel, UdpTarget> channels, Selector selector) {
        for (UdpTarget target : targets) {
            InetSocketAddress socketAddress = new InetSocketAddress(target.server.host, target.port.port);
            DatagramChannel socketChannel = null;
            try {
                socketChannel = DatagramChannel.open();
                socketChannel.configureBlocking(false);
                target.sentTime = System.currentTimeMillis();
                ACVpnService.protectUdpSocket(this, socketChannel.socket());
                socketChannel.connect(socketAddress);
                socketChannel.register(selector, SelectionKey.OP_READ);
                // The probe payload is sent once; checkDatagram waits for its reply.
                ByteBuffer data = ByteBuffer.wrap("00".getBytes(StandardCharsets.UTF_8));
                // 发送探测数据
                socketChannel.write(data);
                channels.put(socketChannel, target);
            } catch (Throwable t) {
                Logger.warn(TAG, "UDP exception on " + socketAddress + ":" + t.getMessage());
                closeQuietly(socketChannel);
            }
            pollReplies(channels, selector);
        }
    }

    /**
     * Checks only the keys already readable, using a non-blocking selectNow; a failing select
     * skips this pass.
     */
    private void pollReplies(Map<Channel, UdpTarget> channels, Selector selector) {
        try {
            selector.selectNow();
        } catch (Throwable e) {
            return;
        }
        for (SelectionKey key : selector.selectedKeys()) {
            DatagramChannel channel = (DatagramChannel) key.channel();
            UdpTarget target = channels.get(channel);
            if (target != null && !checkDatagram(channel, target)) {
                key.cancel();
            }
        }
        selector.selectedKeys().clear();
    }

    /**
     * Every port of each server that has ports becomes a target; the server list is kept so
     * applyDelays can set server delays afterwards.
     */
    public void setServers(List servers) {
        this.servers = servers;
        for (VpnServer server : (List<VpnServer>) servers) {
            List<Port> ports = server.getTotalPorts();
            if (ports == null || ports.isEmpty()) {
                continue;
            }
            for (Port port : ports) {
                targets.add(new UdpTarget(server, port));
            }
        }
    }

    public void start() {
        runTest();
        ACVpnService.unregisterSockets(this);
    }

    /**
     * responded also becomes true on a read error, so only a nonzero receivedTime marks a real
     * reply.
     */
    private static class UdpTarget {
        private final VpnServer server;
        private final Port port;
        private boolean responded = false;
        private long sentTime = 0;
        private long receivedTime;

        UdpTarget(VpnServer server, Port port) {
            this.server = server;
            this.port = port;
        }
    }
}
