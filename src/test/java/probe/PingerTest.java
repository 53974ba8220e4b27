package probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.vpn.PingConfig;
import co.mellevel.lib.VpnAgentTest;
import co.mellevel.lib.model.VpnServer;

/**
 * The UDP and TCP pingers time a loopback listener and count a closed port as failed.
 */
@RunWith(RobolectricTestRunner.class)
public class PingerTest {

    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void udpPingerTimesAnEchoAndFailsAClosedPort() throws Exception {
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[64];
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                echo.receive(p);
                Thread.sleep(30);
                echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        t.start();
        VpnServer up = VpnAgentTest.server("ipsec", "udp", echo.getLocalPort());
        VpnServer down = VpnAgentTest.server("ipsec", "udp", closedPort());
        List<VpnServer> servers = new ArrayList<>();
        servers.add(up);
        servers.add(down);
        UdpPinger pinger = new UdpPinger(new PingConfig());
        pinger.setServers(servers);
        pinger.start();
        echo.close();

        // the reply came after about 30 ms, so the delay measures the round trip
        assertTrue("delay " + up.delay, up.delay >= 30);
        assertEquals(-1, down.delay);
    }

    @Test
    public void tcpPingerTimesAListenerAndFailsAClosedPort() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            VpnServer up = VpnAgentTest.server("ipsec", "tcp", listener.getLocalPort());
            VpnServer down = VpnAgentTest.server("ipsec", "tcp", closedPort());
            List<VpnServer> servers = new ArrayList<>();
            servers.add(up);
            servers.add(down);
            TcpPinger pinger = new TcpPinger(new PingConfig());
            pinger.setServers(servers, null);
            pinger.start();

            // a loopback connect can complete within the same millisecond, timing as 0
            assertTrue("delay " + up.delay, up.delay >= 0);
            assertEquals(-1, down.delay);
        }
    }
}
