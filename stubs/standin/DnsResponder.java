/*
 * Stand-in for a DNS resolver, which can't be had here: a UDP socket on 127.0.0.1 answering each
 * A query with the CNAME the caller maps the asked name to (null: an A record for 127.0.0.1, no
 * CNAME). The app's Do53 queries reach it through the app.dns.server system property.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class DnsResponder implements AutoCloseable {
    public final List<String> askedNames = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket;
    private final Function<String, String> cnameFor;

    public DnsResponder(Function<String, String> cnameFor) throws SocketException {
        this.cnameFor = cnameFor;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "udp-dns-responder");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(buffer, packet.getLength());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                return;
            }
        }
    }

    private byte[] answer(byte[] query, int length) {
        int p = 12;
        StringBuilder name = new StringBuilder();
        while (query[p] != 0) {
            int len = query[p];
            name.append(new String(query, p + 1, len, StandardCharsets.US_ASCII)).append('.');
            p += len + 1;
        }
        int questionEnd = p + 5;
        String asked = name.toString();
        askedNames.add(asked);
        String cname = cnameFor.apply(asked);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query[0]);
        out.write(query[1]);
        out.write(0x81);
        out.write(0x80);
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(query, 12, questionEnd - 12);
        out.write(0xc0); // the answer's name points at the question
        out.write(12);
        byte[] data;
        if (cname != null) {
            out.write(0);
            out.write(5);
            data = encodeName(cname);
        } else {
            out.write(0);
            out.write(1);
            data = new byte[]{127, 0, 0, 1};
        }
        out.write(0);
        out.write(1);
        out.write(new byte[]{0, 0, 0, 60}, 0, 4);
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private static byte[] encodeName(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            if (label.isEmpty()) continue;
            out.write(label.length());
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    @Override
    public void close() {
        socket.close();
    }
}
