/*
 * Stand-in for an iSSR server's command channel, which can't be had here: a TCP and a UDP socket on
 * one port of 127.0.0.1. A command session sends the frame CommandSender.buildCommand makes (as its
 * hex text: a length byte, then the rest); the answer gives it a session id, the first 8 bytes of
 * the MD5 of that text, in the form CommandSender.parseReceived reads ([length][status 0]
 * [id length + 1][id length][id]). The heartbeat and close datagrams carry a type byte (2 heartbeat, 3 close) and
 * that id back; a close ends its session. The proxy traffic itself is not served.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class IssrServer implements AutoCloseable {
    /** The commands received by datagram: "heartbeat <id>" or "close <id>", the id in hex. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    private final Map<String, Socket> sessions = new ConcurrentHashMap<>();
    private final ServerSocket tcp;
    private final DatagramSocket udp;

    public IssrServer() throws IOException {
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        udp = new DatagramSocket(tcp.getLocalPort(), InetAddress.getLoopbackAddress());
        start(this::accept, "issr-tcp");
        start(this::receive, "issr-udp");
    }

    public int port() {
        return tcp.getLocalPort();
    }

    private static void start(Runnable loop, String name) {
        Thread thread = new Thread(loop, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                start(() -> answer(socket), "issr-session");
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads one frame (a ping's connection sends none) and answers it with a new session id. */
    private void answer(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            byte[] head = in.readNBytes(2);
            if (head.length < 2) {
                socket.close();
                return;
            }
            int length = Integer.parseInt(new String(head, StandardCharsets.US_ASCII), 16);
            byte[] rest = in.readNBytes(2 * (length - 1));
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(head);
            byte[] id = Arrays.copyOf(md5.digest(rest), 8);
            sessions.put(hex(id), socket);
            byte[] reply = new byte[4 + id.length];
            reply[0] = (byte) reply.length;
            reply[2] = (byte) (id.length + 1);
            reply[3] = (byte) id.length;
            System.arraycopy(id, 0, reply, 4, id.length);
            socket.getOutputStream().write(reply);
        } catch (Exception e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void receive() {
        byte[] buffer = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                String id = hex(Arrays.copyOfRange(buffer, 2, packet.getLength()));
                if (buffer[0] == 3) {
                    commands.add("close " + id);
                    Socket session = sessions.remove(id);
                    if (session != null) {
                        session.close();
                    }
                } else if (buffer[0] == 2) {
                    commands.add("heartbeat " + id);
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    @Override
    public void close() throws IOException {
        tcp.close();
        udp.close();
        for (Socket session : sessions.values()) {
            session.close();
        }
    }
}
