package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.dns.fetch.Do53FetchRunnable;
import app.dns.next.NextFetchTask;
import app.vpn.UrlEngineProbe;

import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.proxy.core.ProxyManager;
import co.mellevel.lib.proxy.core.ProxyUtil;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.DnsResponder;

@RunWith(RobolectricTestRunner.class)
public class DnsProxyDiscoveryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearSetting() {
        System.clearProperty(DgaResolver.DNS_SERVER_PROPERTY);
    }

    @Test
    public void cnameFromTheResolverBecomesAnApiProxy() throws Exception {
        try (DnsResponder responder = new DnsResponder(
                name -> name.endsWith(".zone.test.") ? "edge1.proxy.test." : null)) {
            System.setProperty(DgaResolver.DNS_SERVER_PROPERTY, "127.0.0.1:" + responder.port());
            JSONObject config = new JSONObject("{\"version\":1,\"server\":[{\"dga\":\"1#zone.test#7\","
                    + "\"types\":[\"dns\"],\"cert\":\"ignore\",\"api\":\"dns-test/\"}]}");
            ProxyUtil.dealProxyJson(context, config, ApiProxy.SOURCE_FIREBASE);

            ProxyManager.getInstance().initialize(context);

            ApiProxy found = UrlEngineProbe.awaitProxy("https://edge1.proxy.test/", 5000);
            assertNotNull("the discovered proxy reaches UrlEngine", found);
            assertEquals(ApiProxy.SOURCE_DNS, found.getSource());
            assertEquals("ignore", found.getCert());
            assertEquals("dns-test/", found.getApi());
            assertTrue(responder.askedNames.get(0).matches("[0-9a-f]{32}\\.zone\\.test\\."));
        }
    }

    @Test
    public void dohAnswerBecomesAnApiProxy() throws Exception {
        try (MockWebServer resolver = new MockWebServer()) {
            resolver.enqueue(new MockResponse().setBody(
                    "{\"Status\":0,\"Answer\":[{\"type\":5,\"data\":\"edge2.proxy.test.\"}]}"));
            resolver.start();
            System.setProperty(NextFetchTask.DOH_URL_PROPERTY, resolver.url("/resolve").toString());
            JSONObject config = new JSONObject("{\"version\":1,\"server\":[{\"dga\":\"2#doh.test#7\","
                    + "\"types\":[\"doh\"],\"cert\":\"ca\",\"api\":\"doh-test/\"}]}");
            ProxyUtil.dealProxyJson(context, config, ApiProxy.SOURCE_FIREBASE);

            new NextFetchTask(context).start();

            ApiProxy found = UrlEngineProbe.awaitProxy("https://edge2.proxy.test/", 5000);
            assertNotNull(found);
            assertEquals(ApiProxy.SOURCE_DOH, found.getSource());
            RecordedRequest request = resolver.takeRequest(1, TimeUnit.SECONDS);
            assertTrue(request.getPath(), request.getPath().matches("/resolve\\?name=[0-9a-f]{32}\\.doh\\.test&type=CNAME"));
        } finally {
            System.clearProperty(NextFetchTask.DOH_URL_PROPERTY);
        }
    }

    @Test
    public void answerWithoutCnameIsAnErrorAndStillFinishes() throws Exception {
        try (DnsResponder responder = new DnsResponder(name -> null)) {
            System.setProperty(DgaResolver.DNS_SERVER_PROPERTY, "127.0.0.1:" + responder.port());
            RecordingListener listener = new RecordingListener();

            new Do53FetchRunnable(context, "abc.zone.test", listener).run();

            assertTrue(listener.results.isEmpty());
            assertEquals(List.of("abc.zone.test"), listener.errors);
            assertEquals(1, listener.finishes);
        }
    }

    @Test
    public void silentResolverTimesOut() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            System.setProperty(DgaResolver.DNS_SERVER_PROPERTY, "127.0.0.1:" + silent.getLocalPort());
            RecordingListener listener = new RecordingListener();
            long start = System.currentTimeMillis();

            new Do53FetchRunnable(context, "abc.zone.test", listener).run();

            assertTrue(System.currentTimeMillis() - start < 4000);
            assertTrue(listener.results.isEmpty());
            assertEquals(1, listener.errors.size());
            assertEquals(1, listener.finishes);
        }
    }

    @Test
    public void codecReadsCompressedCnameAndRefusesQueries() throws Exception {
        byte[] query = DnsMessageCodec.encodeQuery("a.example.test", 1);
        assertNull("a query is not a reply", DnsMessageCodec.decode(query));
        assertNull(DnsMessageCodec.decode(new byte[5]));

        // Reply: header, question a.example.test, CNAME b.<pointer to example.test>
        byte[] reply = new byte[]{0, 1, (byte) 0x81, (byte) 0x80, 0, 1, 0, 1, 0, 0, 0, 0,
                1, 'a', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 4, 't', 'e', 's', 't', 0, 0, 1, 0, 1,
                (byte) 0xc0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 4, 1, 'b', (byte) 0xc0, 14};
        JSONObject json = new JSONObject(DnsMessageCodec.decode(reply));
        JSONObject answer = json.getJSONArray("Answer").getJSONObject(0);
        assertEquals(5, answer.getInt("type"));
        assertEquals("a.example.test.", answer.getString("name"));
        assertEquals("b.example.test.", answer.getString("data"));
    }

    private static final class RecordingListener implements DnsResultListener {
        final List<String> results = new CopyOnWriteArrayList<>();
        final List<String> errors = new CopyOnWriteArrayList<>();
        volatile int finishes;

        @Override
        public void onResult(String key, String host, String ini, String cert, int port, String hhst) {
            results.add(host);
        }

        @Override
        public void onError(String key, String msg) {
            errors.add(key);
        }

        @Override
        public void onFinish() {
            finishes++;
        }
    }
}
