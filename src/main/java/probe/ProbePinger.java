/*
 * Measures a round-trip delay for one randomly chosen port of each VPN server by sending a short
 * UDP datagram to the server's probe port and timing the first non-empty reply, which is also
 * parsed as JSON for a load value. setServers builds the target list and must run before start.
 * Each round, setupChannels opens and sends on every target whose port delay is still -1, and a
 * polling loop reads replies until all targets have answered or probeTimeout elapses. applyDelays
 * then writes weighted delays into the shared Port and VpnServer objects, and starts another round
 * itself while drops remain and rounds are left.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ProbePinger {
    private static final String TAG = "TAG_probe-ping";
    private static final int RECEIVE_TRUNK_SIZE = 512;
    /**
     * Static, so the timeout and round count set by the most recent constructor apply to every
     * instance; the timeout is in milliseconds because it is added to System.currentTimeMillis().
     */
    private static int probeTimeout = 500;
    private static int maxRetries = 3;
    private final List<ProbeTarget> targets = new ArrayList<>();
    private List servers;
    private final PingConfig weighter;
    /**
     * Counts rounds started; runTest increments it first, so the first round logs 1, and with
     * maxRetries 3 at most three rounds run.
     */
    private int round = 0;

    public ProbePinger(PingConfig weighter, int probeTimeout, int probePingRound) {
        this.weighter = weighter;
        this.probeTimeout = probeTimeout;
        maxRetries = probePingRound;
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
     * A target that lacks a reply or a receive time gets delay -1 and counts as a drop. Any other
     * target gets receivedTime minus sentTime, weighted by getIpsecWeightedPing when the port has
     * no plugin and by getOvPluginWeightedPing otherwise: sent at 1000 and received at 1080 gives
     * 80 before weighting.
     */
    private void applyDelays() {
        int drop = 0;
        for (ProbeTarget target : targets) {
            if (!target.responded || target.receivedTime == 0) {
                target.port.delay = -1;
                ++drop;
            } else {
                long ping = (target.receivedTime - target.sentTime);
                if (TextUtils.isEmpty(target.port.plugin)) {
                    if (Logger.isLoggable(3)) {
                        Logger.warn(TAG, "original %s server %s/%s ping %d load %d", target.server.protocol,
                                target.port.host, target.server.flag + "_" + target.server.area, ping, target.server.load);
                    }
                    ping = weighter.getIpsecWeightedPing(ping);
                    if (Logger.isLoggable(3)) {
                        Logger.warn(TAG, "weighted %s server %s/%s ping %d load %d", target.server.protocol,
                                target.port.host, target.server.flag + "_" + target.server.area, ping, target.server.load);
                    }
                } else {
                    if (Logger.isLoggable(3)) {
                        Logger.warn(TAG, "original %s plugin server %s/%s ping %d load %d", target.server.protocol,
                                target.port.host, target.server.flag + "_" + target.server.area, ping, target.server.load);
                    }
                    ping = weighter.getOvPluginWeightedPing(ping);
                    if (Logger.isLoggable(3)) {
                        Logger.warn(TAG, "weighted %s plugin server %s/%s ping %d load %d", target.server.protocol,
                                target.port.host, target.server.flag + "_" + target.server.area, ping, target.server.load);
                    }
                }
                target.port.delay = ping;
            }
        }

        // setServers made the probed port the first in each list, so its delay is copied to the
        // server and to all of that server's ports. Servers whose probe port was negative carry
        // the fixed 500 set there, and servers with no ports get -1.
        for (VpnServer server : (List<VpnServer>) servers) {
            List<Port> ports = server.getTotalPorts();
            if (ports != null && !ports.isEmpty()) {
                server.delay = (int) ports.get(0).delay;
                for (int i = 0; i < ports.size(); i ++) {
                    ports.get(i).delay = server.delay;
                }
            } else {
                server.delay = -1;
            }
        }
        // A retry re-probes only ports still at -1, because setupChannels skips the rest; the
        // recursive runTest ends by calling applyDelays again.
        if (round < maxRetries && drop > 0) {
            Logger.debug(TAG, "当前测试第%d次，有%d个丢包的", round, drop);
            runTest();
            return;
        } else {
            if (drop == 0) {
                Logger.debug(TAG, "探针接口全部成功");
                return;
            }
            Logger.debug(TAG, "探针接口还是有丢包的");
            // Reached only when the last allowed round still had drops; logs each server left at
            // -1.
            for (VpnServer server : (List<VpnServer>) servers) {
                if (server.delay == -1) {
                    Logger.warn(TAG, "%s 探针接口还是有丢包的 丢包信息： %s/%s", server.protocol,
                            server.host, server.flag + "_" + server.area);
                }
            }
        }
    }

    /**
     * Truncates the numeric "load" field, so {"load": 42.7} gives 42. A missing, zero or negative
     * load, or text that is not a JSON object, gives -1.
     */
    private int parseLoad(String message) {
        try {
            double load = new JSONObject(message).optDouble("load", 0);
            if (load <= 0) {
                return -1;
            } else {
                return (int) load;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    private boolean allResponded() {
        for (ProbeTarget target : targets) {
            if (!target.responded) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false only when the channel is not connected or an error escaped the inner handler;
     * the caller then cancels the key. A read that finds nothing decodes to an empty string and
     * leaves the target waiting. The first non-empty reply stamps receivedTime, so the delay
     * includes the time until the polling loop noticed it.
     */
    private boolean readResponse(DatagramChannel channel, ProbeTarget target) {
        if (target.responded) {
            return true;
        }

        try {
            if (channel.isConnected()) {
                try {
                    // Only 512 bytes of a datagram are kept and the rest is discarded, so a longer
                    // reply can leave unreadable JSON and a load of -1.
                    ByteBuffer buffer = ByteBuffer.allocate(RECEIVE_TRUNK_SIZE);
                    buffer.clear();
                    channel.read(buffer);
                    buffer.flip();

                    // 获取数据
                    // 解码为字符串
                    String sss = StandardCharsets.UTF_8.decode(buffer).toString();
                    if (!sss.isEmpty()) {
                        target.responded = true;
                        target.server.load = parseLoad(sss);
                        target.receivedTime = System.currentTimeMillis();
                        if (Logger.isLoggable(3)) {
                            Logger.debug(TAG, "sss = %s   aa = %s   ip = %s   testport = %d", sss, target.server.country + target.server.area, target.port.host, target.probePort);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "processUdp: " + e.getMessage());
                }
            } else {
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
     * Each pass checks every channel, not just the selected ones, and each select waits up to 150
     * ms. The channels and the selector are closed in finally before the sockets are unregistered
     * and delays are applied.
     */
    private void runTest() {
        Logger.debug(TAG, "runTest 第 %d 次", ++round);
        Selector selector = null;
        Map<Channel, ProbeTarget> channels = new HashMap<>();
        try {
            selector = Selector.open();
            setupChannels(channels, selector);
            // The deadline starts only after all datagrams were sent, so slow setup does not
            // shorten the wait.
            long end = System.currentTimeMillis() + probeTimeout;
            int n = 150;
            do {
                if (System.currentTimeMillis() >= end) {
                    break;
                }
                selector.select(n);
                selector.selectedKeys().clear();
                for (Map.Entry<Channel, ProbeTarget> entry : channels.entrySet()) {
                    if (entry.getKey() instanceof DatagramChannel
                            && !readResponse((DatagramChannel) entry.getKey(), entry.getValue())) {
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

            for (Map.Entry<Channel, ProbeTarget> entry : channels.entrySet()) {
                closeQuietly(entry.getKey());
            }
        }
        ACVpnService.unregisterSockets(this);
        applyDelays();
    }

    /**
     * sentTime is taken before the socket is protected and connected, so that setup counts toward
     * the delay. A channel that fails to open or send is closed and left out of the map; its
     * target is never answered, so the loop waits until the deadline and the target ends as a
     * drop. pollReplies runs after each target to catch replies that arrive while the rest are
     * being set up.
     */
    private void setupChannels(Map<Channel, ProbeTarget> channels, Selector selector) {
        for (ProbeTarget target : targets) {
            if (target.port.delay != -1) {
                continue;
            }

            if (Logger.isLoggable(3)) {
                Logger.debug(TAG, "setupChannels 第 %d 次, host = %s", round, target.server.host);
            }

            InetSocketAddress socketAddress = new InetSocketAddress(target.server.host, target.probePort);
            DatagramChannel socketChannel = null;
            try {
                socketChannel = DatagramChannel.open();
                socketChannel.configureBlocking(false);
                target.sentTime = System.currentTimeMillis();
                ACVpnService.protectUdpSocket(this, socketChannel.socket());
                socketChannel.connect(socketAddress);
                socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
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
     * Checks only keys already ready, without blocking; a failing selectNow skips this pass.
     */
    private void pollReplies(Map<Channel, ProbeTarget> channels, Selector selector) {
        try {
            selector.selectNow();
        } catch (Throwable e) {
            return;
        }
        for (SelectionKey key : selector.selectedKeys()) {
            DatagramChannel channel = (DatagramChannel) key.channel();
            ProbeTarget target = channels.get(channel);
            if (target != null && !readResponse(channel, target)) {
                key.cancel();
            }
        }
        selector.selectedKeys().clear();
    }

    /**
     * Shuffles each server's port list in place and probes only its first port, at the server's
     * probe port. A negative probe port means no probe: that port gets a fixed delay of 500 and no
     * target.
     */
    public void setServers(List servers) {
        Logger.debug(TAG, "setServer");
        this.servers = servers;
        for (VpnServer server : (List<VpnServer>) servers) {
            List<Port> ports = server.getTotalPorts();
            if (ports == null || ports.isEmpty()) {
                continue;
            }
            Collections.shuffle(ports);
            Port port = ports.get(0);
            int probePort = server.probePorts.getPort();
            if (Logger.isLoggable(3)) {
                Logger.debug(TAG, "get probehost = %s,  probePort = %d", server.host, probePort);
            }
            if (probePort < 0) {
                port.delay = 500;
                continue;
            }
            // Setting -1 marks the port as awaiting a reply; setupChannels picks targets by this
            // value.
            port.delay = -1;
            targets.add(new ProbeTarget(server, port, probePort));
        }
    }

    public void start() {
        runTest();
    }

    /**
     * responded also becomes true on a read failure, so only a nonzero receivedTime marks a real
     * reply.
     */
    private static class ProbeTarget {
        private final VpnServer server;
        private final Port port;
        private final int probePort;
        private boolean responded = false;
        private long sentTime;
        private long receivedTime = 0;

        ProbeTarget(VpnServer server, Port port, int probePort) {
            this.server = server;
            this.port = port;
            this.probePort = probePort;
        }
    }
}
