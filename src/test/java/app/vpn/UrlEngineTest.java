package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import co.mellevel.lib.proxy.core.ApiProxy;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlEngineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static ApiProxy proxy(String url) {
        return new ApiProxy.Builder().withProxy(url).withCert("ignore").withApi("ping-test/").build();
    }

    @Test
    public void pingKeepsOnlyProxiesThatAnswerWithinTheDeadline() throws Exception {
        try (MockWebServer fast = new MockWebServer(); MockWebServer slow = new MockWebServer()) {
            fast.enqueue(new MockResponse().setBody("pong"));
            slow.enqueue(new MockResponse().setBody("pong").setHeadersDelay(4, TimeUnit.SECONDS));
            fast.start();
            slow.start();
            int closedPort;
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            String fastUrl = fast.url("/").toString();
            String slowUrl = slow.url("/").toString();
            String deadUrl = "http://127.0.0.1:" + closedPort + "/";

            UrlEngine.addProxyList(context, List.of(proxy(fastUrl), proxy(slowUrl), proxy(deadUrl)));

            // Wait (real time) for the fast answer, then let the 3 s deadline pass on the main looper.
            long end = System.currentTimeMillis() + 5000;
            while (UrlEngineProbe.find(fastUrl).getPing() < 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(fast.takeRequest(1, TimeUnit.SECONDS).getPath().endsWith("mms/ping/v1/ping"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            assertTrue(UrlEngine.getPingFinished());
            String best = VpnSettings.getBestApiList(context);
            assertTrue(best, best.contains(fastUrl));
            assertFalse("past the deadline", best.contains(slowUrl));
            assertFalse("refused", best.contains(deadUrl));
        }
    }

    /** A path whose proxies have no ping answer yet is still served by them, not by the default host. */
    @Test
    public void unpingedPathProxiesServeTheirPath() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closedPort + "/";
        UrlEngine.addProxyList(context, List.of(new ApiProxy.Builder().withProxy(url).withCert("ignore").withApi("unpinged/").build()));

        assertEquals(url, UrlEngine.getApiProxy(context, "unpinged/").getProxy());
    }
}
