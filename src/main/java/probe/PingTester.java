/*
 * Measures round-trip latency to VPN server ports and stores a weighted delay on each server.
 * updateServers resets each port and creates a PortPinger for every UDP or TCP port, each holding
 * random nonzero keys. start then polls non-blocking channels for about five seconds, sending
 * keyed packets (XOR-obscured when the port has a key) and matching replies by the echoed key.
 * Afterwards each port gets its success rate and mean delay, and each server's delay comes from
 * its first sorted port through PingConfig. updateServers must run before start.
 */
package probe;

import app.util.Logger;

import app.vpn.PingConfig;

import android.util.Log;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PingTester {
    /**
     * Shared by all instances and seeded from the clock; PortPinger draws its ping keys from it.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public PingTester(PingConfig config) {
        mWeighter = config;
    }

    static Random getRandom() {
        return random;
    }

    static String toHexString(byte[] bytes, int length) {
        return formatHex(bytes, length);
    }

    static ByteBuffer createPingPacket(long key) {
        return buildPacket(key);
    }

    static byte[] toBytes(long datum) {
        return longToBytes(datum);
    }

    static void xorObscure(ByteBuffer buffer, String obscureKey, int rawLen) {
        xor(buffer, obscureKey, rawLen);
    }

    /**
     * Keeps the list for the delay pass after probing and adds pingers for the ports of each
     * server whose port list is non-null.
     */
    public void updateServers(List<VpnServer> servers) {
        mServers = servers;

        for (VpnServer server : mServers) {
            if (server.getTotalPorts() != null) {
                addPorts(server, server.getTotalPorts());
            }
        }
    }

    /**
     * Blocks the caller until the probe ends, then passes this tester to
     * ACVpnService.unregisterSockets, the same owner given to the protect calls when channels
     * opened.
     */
    public void start() {
        runPingLoop();
        ACVpnService.unregisterSockets(this);
    }

    private void addPorts(VpnServer server, List<Port> ports) {
        for (Port p : ports) {
            // reset the delay before scanning
            p.setDelay(0, 0L);

            // Matching here is case-sensitive, so a port whose proto is neither "udp" nor "tcp"
            // gets no pinger and keeps the reset delay.
            if (UDP.equals(p.proto)) {
                this.addUdpPort(server, p);
            } else if (TCP.equals(p.proto)) {
                this.addTcpPort(server, p);
            }
        }
    }

    private void addTcpPort(VpnServer server, Port port) {
        tcpPingers.add(new PortPinger(server, port, 2));
    }

    private void addUdpPort(VpnServer server, Port port) {
        udpPingers.add(new PortPinger(server, port, 5));
    }

    private static String formatHex(byte[] bytes, int length) {
        // Each byte takes three chars, two hex digits then a space (char 32), so {0x0A, 0xFF} with
        // length 2 gives "0A FF ". length must not exceed bytes.length.
        char[] chars = new char[length * 3];

        for (int i = 0; i < length; ++i) {
            int v = bytes[i] & 255;
            chars[i * 3] = HEX_DIGITS[v >>> 4];
            chars[i * 3 + 1] = HEX_DIGITS[v & 15];
            chars[i * 3 + 2] = 32;
        }

        return new String(chars);
    }

    private static long bytesToLong(byte[] byteNum) {
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.put(byteNum, 0, byteNum.length);
        ((Buffer) buffer).flip();//need flip
        return buffer.getLong();
    }

    private void updateServerDelay(VpnServer server) {
        // A server whose port list is null, or empty after pruning, gets delay -1.
        server.removeInvalidPorts();
        if (server.getTotalPorts() == null || server.getTotalPorts().size() == 0) {
            server.delay = -1;
        } else {
            // Only the first port after sorting by Port's own ordering counts. This check ignores
            // case, so any proto other than udp takes the TCP weighting.
            Collections.sort(server.getTotalPorts());
            long originDelay = server.getTotalPorts().get(0).delay;
            Port selectedPort = server.getTotalPorts().get(0);
            long weightDelay = 0;
            if (UDP.equalsIgnoreCase(selectedPort.proto)) {
                Logger.warn("TAG_ov-mock-ping", "original ov server %s/%s udp ping %d", selectedPort.host, server.flag, originDelay);
                weightDelay = this.mWeighter.getOvUdpWeightedPing(originDelay);
                Logger.warn("TAG_ov-mock-ping", "weighted ov server %s/%s udp ping %d", selectedPort.host, server.flag, weightDelay);
            } else {
                Logger.warn("TAG_ov-mock-ping", "original ov server %s/%s tcp ping %d", selectedPort.host, server.flag, originDelay);
                weightDelay = this.mWeighter.getOvTcpWeightedPing(originDelay);
                Logger.warn("TAG_ov-mock-ping", "weighted ov server %s/%s tcp ping %d", selectedPort.host, server.flag, weightDelay);
            }

            server.delay = (int) weightDelay;
        }
    }

    /**
     * Null is ignored, and any Throwable from close is printed rather than rethrown, so cleanup
     * continues.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private static final String TAG = "PING";
    private static final String UDP = "udp";
    private static final String TCP = "tcp";
    /**
     * Set by updateServers and read by updateDelays, so it must be non-null before start.
     */
    private List<VpnServer> mServers;
    private final PingConfig mWeighter;
    private final List<PortPinger> udpPingers = new ArrayList<>();
    private final List<PortPinger> tcpPingers = new ArrayList<>();

    // packet layout: opcode byte, 8-byte key, five trailing zero bytes
    private static ByteBuffer buildPacket(long key) {
        byte[] keyData = longToBytes(key);
        byte[] header = new byte[]{0, 0, 0, 0, 0};
        // Capacity is 8 + 6 = 14: the opcode sits at index 0, the key at 1 to 8 and zeros at 9 to
        // 13. Position stays 0, so the whole buffer is written.
        ByteBuffer buffer = ByteBuffer.allocate(keyData.length + 6);
        byte[] raw = buffer.array();
        raw[0] = 56;// 7 << 3
        System.arraycopy(keyData, 0, raw, 1, keyData.length);
        System.arraycopy(header, 0, raw, keyData.length + 1, header.length);
        return buffer;
    }

    /**
     * When the port has an obscure key, this undoes the XOR in place and skips zero bytes just
     * after rawLen. The payload is copied from rawLen to the limit, so rawLen 2 drops the TCP
     * length prefix.
     */
    private static byte[] extractPayload(ByteBuffer buffer, String obscureKey, int rawLen) {
        byte[] raw = buffer.array();

        if (obscureKey != null) {
            xor(buffer, obscureKey, rawLen);

            for (int start = rawLen; start < buffer.limit() && raw[start] == 0; ++start) {
                ++rawLen;
            }
        }
        return Arrays.copyOfRange(raw, rawLen, buffer.limit());
    }

    /**
     * Unfinished pingers first store their partial results on their ports; server delays are then
     * computed from those port delays.
     */
    private void updateDelays() {
        // Stats are logged for every pinger. Pingers finished in isDone already stored their
        // delay, so only the rest store partial results here.
        for (PortPinger pinger : udpPingers) {
            pinger.logStats("UDP");
            if (!PortPinger.isFinished(pinger)) {
                applyDelay(pinger);
            }
        }

        for (PortPinger pinger : tcpPingers) {
            pinger.logStats("TCP");
            if (!PortPinger.isFinished(pinger)) {
                applyDelay(pinger);
            }
        }

        for (VpnServer server : mServers) {
            this.updateServerDelay(server);
        }
    }

    /**
     * Returns 0 unless the reply is non-empty, has 8 or 5 in the top five bits of its first byte
     * (sign-extended) and holds at least 22 bytes; in that case bytes 14 to 21 form a big-endian
     * long. No key is 0, so a 0 result matches nothing.
     */
    private static long parseReplyId(byte[] reply) {
        long expectId = 0;
        if (reply != null && reply.length != 0) {
            int type = reply[0] >> 3;
            if (type != 8 && type != 5) {
                return expectId;
            } else {
                if (reply.length < 22) {
                    return expectId;
                }

                expectId = bytesToLong(Arrays.copyOfRange(reply, 14, 22));
                return expectId;
            }
        } else {
            return expectId;
        }
    }

    /**
     * Stores a pinger's delay the first time all its keys are answered. Returns true only when no
     * pinger is left unfinished, which includes the case of two empty lists.
     */
    private boolean isDone() {
        boolean isDone = true;

        for (PortPinger pinger : udpPingers) {
            if (!PortPinger.isFinished(pinger)) {
                if (pinger.hasAllReplies()) {
                    PortPinger.setFinished(pinger, true);
                    applyDelay(pinger);
                } else {
                    isDone = false;
                }
            }
        }

        for (PortPinger pinger : tcpPingers) {
            if (!PortPinger.isFinished(pinger)) {
                if (pinger.hasAllReplies()) {
                    PortPinger.setFinished(pinger, true);
                    applyDelay(pinger);
                } else {
                    isDone = false;
                }
            }
        }

        return isDone;
    }

    private static byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(0, x);
        return buffer.array();
    }

    /**
     * XORs bytes from rawLen to the limit in place, cycling through the key's chars by their low
     * eight bits: key length 3 and rawLen 2 use chars 0,1,2,0 for indexes 2 to 5. The key must be
     * non-empty whenever bytes lie past rawLen. Applying it twice with the same offset restores
     * the bytes.
     */
    private static void xor(ByteBuffer inputBuffer, String obscureKey, int rawLen) {
        int keyLen = obscureKey.length();
        byte[] inputRaw = inputBuffer.array();

        for (int i = rawLen; i < inputBuffer.limit(); ++i) {
            int keyIdx = (i - rawLen) % keyLen;
            byte inputByte = inputRaw[i];
            byte keyByte = (byte) (obscureKey.charAt(keyIdx) & 255);
            inputRaw[i] = (byte) (inputByte ^ keyByte);
        }

    }

    /**
     * Returns false only after an exception, with the channel closed. When connected, it sends the
     * next key from findKeyToResend or else drains the socket; while connecting, it tries
     * finishConnect and keeps the channel either way.
     */
    private boolean handleTcp(SocketChannel channel, PortPinger pinger) {
        SocketChannel socketChannel = channel;

        try {
            if (channel.isConnected()) {
                // 0 means a sent ping is still unanswered or all are answered, so at most one TCP
                // ping is outstanding at a time.
                long key = pinger.findKeyToResend();
                if (key != 0) {
                    pinger.sendPing(socketChannel, key);
                } else {
                    ByteBuffer buffer = ByteBuffer.allocate(2048);

                    // Reading stops at 0 (nothing waiting) or -1 (end of stream). Each read is
                    // decoded as one frame that starts with the two-byte prefix.
                    for (int readed = channel.read(buffer); readed > 0; readed = channel.read(buffer)) {
                        ((Buffer) buffer).flip();
                        Logger.verbose("PING", "readed:" + readed + " bytes\n" + formatHex(buffer.array(), buffer.limit()));
                        byte[] reply = extractPayload(buffer, PortPinger.getPort(pinger).obscureKey, 2);
                        long replyId = parseReplyId(reply);
                        ((Buffer) buffer).clear();
                        Logger.verbose("PING", "Received:" + formatHex(longToBytes(replyId), 8) + " (" + PortPinger.getPort(pinger).proto + ":" + PortPinger.getPort(pinger).port + ")");
                        pinger.recordReply(replyId, System.currentTimeMillis());
                    }
                }
            } else if (channel.isConnectionPending()) {
                if (!channel.finishConnect()) {
                    return true;
                }

                Logger.verbose("PING", "Connected, local:" + channel.socket().getLocalSocketAddress() + ", remote:" + channel.socket().getRemoteSocketAddress());
            }

            return true;
        } catch (Throwable e) {
            Logger.error("PING", channel.socket().getRemoteSocketAddress() + ":" + e.getMessage());
            closeQuietly(channel);
            return false;
        }
    }

    /**
     * Sends the next unsent key once 300 ms have passed since the last send, spacing out the UDP
     * pings that follow the first one from openChannels, then drains ready datagrams. Exceptions
     * are only logged, and the channel is polled again on the next pass.
     */
    private void handleUdp(DatagramChannel channel, PortPinger pinger) {
        try {
            long lastSendTime = pinger.getLastSendTime();
            long now = System.currentTimeMillis();
            if (now - lastSendTime >= 300L) {
                pinger.sendPing(channel, pinger.findKeyToSend());
            }

            ByteBuffer buffer = ByteBuffer.allocate(2048);

            for (int bytes = channel.read(buffer); bytes > 0; bytes = channel.read(buffer)) {
                ((Buffer) buffer).flip();
                byte[] reply = extractPayload(buffer, PortPinger.getPort(pinger).obscureKey, 0);
                long replyId = parseReplyId(reply);
                ((Buffer) buffer).clear();
                Logger.verbose("PING", "Received:" + formatHex(longToBytes(replyId), 8) + " (" + PortPinger.getPort(pinger).proto + ":" + PortPinger.getPort(pinger).port + ")");
                pinger.recordReply(replyId, System.currentTimeMillis());
            }
        } catch (Throwable e) {
            Logger.verbose("PING", "processUdp exception:" + e.getMessage());
            return;
        }

    }

    /**
     * Every channel is handled on each pass, ready or not, so select only serves as a wait of up
     * to 1000 ms and its keys are cleared. The loop stops at the 5000 ms deadline or once isDone
     * holds; channels close even after an exception, and updateDelays still runs.
     */
    private void runPingLoop() {
        Selector selector = null;
        Map<Closeable, PortPinger> nioChannels = new HashMap<>();
        try {
            selector = Selector.open();
            openChannels(nioChannels, selector);
            long deadline = System.currentTimeMillis() + 5000L;

            while (System.currentTimeMillis() < deadline) {
                selector.select(1000L);
                selector.selectedKeys().clear();

                for (Map.Entry<Closeable, PortPinger> nioChannel : nioChannels.entrySet()) {
                    // A false TCP result cancels that channel's selection key; handleTcp has
                    // already closed the channel.
                    if (nioChannel.getKey() instanceof DatagramChannel) {
                        handleUdp((DatagramChannel) nioChannel.getKey(), nioChannel.getValue());
                    } else if (nioChannel.getKey() instanceof SocketChannel && !handleTcp((SocketChannel) nioChannel.getKey(), nioChannel.getValue())) {
                        ((SocketChannel) nioChannel.getKey()).keyFor(selector).cancel();
                    }
                }

                if (this.isDone()) {
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (selector != null) {
                closeQuietly(selector);
            }
            for (Map.Entry<Closeable, PortPinger> nioChannel : nioChannels.entrySet()) {
                closeQuietly(nioChannel.getKey());
            }
        }
        this.updateDelays();
    }

    /**
     * Stores the percent of answered keys and the mean positive delay on the port; a null pinger
     * or port is skipped.
     */
    private void applyDelay(PortPinger pinger) {
        if (pinger == null || PortPinger.getPort(pinger) == null) {
            return;
        }

        PortPinger.getPort(pinger).setDelay(pinger.getSuccessRate(), pinger.averageDelay());
    }

    /**
     * A channel that fails before it is put in the map leaves its pinger unpolled, so updateDelays
     * gives that port success rate 0 and delay 0.
     */
    private void openChannels(Map<Closeable, PortPinger> nioChannels, Selector selector) {
        for (PortPinger pinger : this.udpPingers) {
            InetSocketAddress endpoint = new InetSocketAddress(PortPinger.getServer(pinger).host, PortPinger.getPort(pinger).port);
            DatagramChannel channel = null;

            try {
                channel = DatagramChannel.open();
                channel.configureBlocking(false);
                // bind(null) takes an ephemeral local address. The socket goes to protectUdpSocket
                // before connect, as the TCP socket goes to protectTcpSocket below.
                channel.socket().bind(null);
                ACVpnService.protectUdpSocket(this, channel.socket());
                channel.connect(endpoint);
                channel.register(selector, SelectionKey.OP_READ);
                nioChannels.put(channel, pinger);
                // The first UDP ping goes out at once; handleUdp sends the others.
                pinger.sendPing(channel, pinger.findKeyToSend());
            } catch (Throwable e) {
                Logger.warn("PING", "UDP exception on " + endpoint + ":" + e.getMessage());
                closeQuietly(channel);
            }
        }

        for (PortPinger pinger : this.tcpPingers) {
            InetSocketAddress endpoint = new InetSocketAddress(PortPinger.getServer(pinger).host, PortPinger.getPort(pinger).port);
            SocketChannel channel = null;

            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                ACVpnService.protectTcpSocket(this, channel.socket());
                // A non-blocking connect usually returns while still pending; handleTcp completes
                // it and sends the first ping once connected.
                channel.connect(endpoint);
                channel.register(selector, SelectionKey.OP_READ);
                nioChannels.put(channel, pinger);
            } catch (Throwable e) {
                Logger.warn("PING", "TCP exception on " + endpoint + ":" + e.getMessage());
                closeQuietly(channel);
            }
        }
    }

    private static class PingSample {
        public long sentTime = 0L;
        public long receivedTime = 0L;

        public long getDelay() {
            // A non-positive difference gives -1, for example an unanswered sample or a reply in
            // the same millisecond.
            long delay = this.receivedTime - this.sentTime;
            return delay > 0L ? delay : -1L;
        }
    }

    /**
     * Tracks one port's probe: each random key is both the packet payload and the map key that
     * matches an echoed reply to its send and receive times.
     */
    private static class PortPinger {
        private final VpnServer server;
        private final Port port;
        private final Map<Long, PingSample> samples = new HashMap<>();
        private long lastSendTime;
        private boolean finished;

        public PortPinger(VpnServer server, Port port, int count) {
            this.server = server;
            this.port = port;

            // A repeated random value overwrites its entry, so this loops until count distinct
            // keys exist. 0 is skipped because it signals no key or an unusable reply.
            while (samples.size() < count) {
                long key = getRandom().nextLong();
                if (key != 0L) {
                    this.samples.put(key, new PingSample());
                }
            }

        }

        public boolean hasAllReplies() {
            for (PingSample sample : this.samples.values()) {
                if (sample.receivedTime == 0L) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Only positive delays count, with integer division: 40 and 61 ms plus one unanswered key
         * give 101 / 2 = 50; no answers give 0.
         */
        public long averageDelay() {
            long total = 0L;
            List<Long> delays = new ArrayList<>();

            for (PingSample sample : this.samples.values()) {
                long delay = sample.receivedTime - sample.sentTime;
                if (delay > 0L) {
                    delays.add(delay);
                    total += delay;
                }
            }

            return delays.size() == 0 ? 0L : total / (long) delays.size();
        }

        public long getLastSendTime() {
            return this.lastSendTime;
        }

        /**
         * In map order, answered samples are skipped and the first unanswered one decides the
         * result: 0 if it was already sent, otherwise its key. It also returns 0 when all keys are
         * answered.
         */
        public long findKeyToResend() {
            long key = 0L;

            for (Map.Entry<Long, PingSample> entry : this.samples.entrySet()) {
                if (entry.getValue().receivedTime > 0L) {
                    continue;
                }
                if (entry.getValue().sentTime > 0) {
                    return 0L;
                }
                key = entry.getKey();
                break;
            }

            return key;
        }

        /**
         * Returns the first key that is neither sent nor answered, or 0 once all are sent; unlike
         * findKeyToResend, it does not wait for replies.
         */
        public long findKeyToSend() {
            long key = 0L;

            for (Map.Entry<Long, PingSample> entry : this.samples.entrySet()) {
                if (entry.getValue().receivedTime <= 0L && entry.getValue().sentTime <= 0) {
                    key = entry.getKey();
                    break;
                }
            }

            return key;
        }

        /**
         * Percent of keys answered, truncated: 3 of 5 gives 60, and an empty map gives 0.
         */
        public int getSuccessRate() {
            if (this.samples.size() == 0) {
                return 0;
            } else {
                int lost = 0;
                for (PingSample sample : this.samples.values()) {
                    if (sample.receivedTime > 0L) {
                        ++lost;
                    }
                }

                lost = lost * 100 / this.samples.size();
                return lost;
            }
        }

        /**
         * Logs only when Logger reports level 3 as loggable; lost is 100 minus getSuccessRate.
         */
        public void logStats(String tag) {
            if (Logger.isLoggable(3)) {
                Log.v(TAG, tag + " Port " + this.port);

                for (PingSample sample : this.samples.values()) {
                    Log.v(TAG, "  " + sample.getDelay() + "ms");
                }

                Log.v(TAG, "  lost: " + (100 - this.getSuccessRate()) + "%, ping:" + this.averageDelay() + "ms");
            }
        }

        /**
         * Key 0 means nothing is due and makes this a no-op. Any other toSend must be one of this
         * pinger's keys, since its sample is read unchecked. sentTime is stamped before the write.
         */
        public void sendPing(SelectableChannel channel, long toSend) throws IOException {
            if (toSend == 0L) {
                return;
            }

            ByteBuffer input = createPingPacket(toSend);
            if (this.port.obscureKey != null) {
                String obscureKey = this.port.obscureKey;
                xorObscure(input, obscureKey, 0);
            }

            this.samples.get(toSend).sentTime = System.currentTimeMillis();
            Logger.verbose("PING", "Sending:" + toHexString(toBytes(toSend), 8) + " (" + this.port.proto + ":" + this.port.port + ")");

            if (channel instanceof DatagramChannel) {
                ((DatagramChannel) channel).write(input);
            } else if (channel instanceof SocketChannel) {
                // TCP sends carry a two-byte big-endian length prefix.
                ByteBuffer len = ByteBuffer.allocate(2);
                // The prefix is the packet capacity in big-endian order, so 14 gives 00 0E.
                len.array()[0] = (byte) (input.capacity() >> 8 & 255);
                len.array()[1] = (byte) (input.capacity() & 255);
                ((SocketChannel) channel).write(len);
                ((SocketChannel) channel).write(input);
            }

            // Set only after the writes return normally; handleUdp spaces its sends by this time.
            this.lastSendTime = System.currentTimeMillis();
        }

        /**
         * Only the first reply per key is kept; unknown ids, including 0, are ignored.
         */
        public void recordReply(long replyId, long received) {
            PingSample sample = this.samples.get(replyId);
            if (sample != null && sample.receivedTime == 0L) {
                sample.receivedTime = received;
            }

        }

        static Port getPort(PortPinger pinger) {
            return pinger.port;
        }

        static VpnServer getServer(PortPinger pinger) {
            return pinger.server;
        }

        static boolean isFinished(PortPinger pinger) {
            return pinger.finished;
        }

        static void setFinished(PortPinger pinger, boolean finished) {
            pinger.finished = finished;
        }
    }
}
