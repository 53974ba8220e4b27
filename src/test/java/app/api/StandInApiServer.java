package app.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import app.vpn.CryptoUtils;
import app.vpn.GzipUtils;
import app.vpn.UrlEngine;
import app.vpn.UrlEngineProbe;

import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.proxy.core.ApiProxy;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test stand-in for an API proxy on 127.0.0.1: answers pings, decrypts (and gunzips) each API
 * call's body and checks it against its X-Request-Digest, keeps the decrypted bodies, and answers with the next
 * response from the test's queue.
 */
public final class StandInApiServer extends Dispatcher implements AutoCloseable {
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public final List<RecordedRequest> calls = new CopyOnWriteArrayList<>();
    public final AtomicInteger apiCalls = new AtomicInteger();
    private final MockWebServer server = new MockWebServer();
    private final Context context;
    private final Queue<MockResponse> answers;

    public StandInApiServer(Context context, Queue<MockResponse> answers) throws IOException {
        this.context = context;
        this.answers = answers;
        deviceLikeAPhone(context);
        server.setDispatcher(this);
        server.start();
    }

    /** A phone names itself and an installed app has a version name; the API headers carry both. */
    public static void deviceLikeAPhone(Context context) {
        Settings.Global.putString(context.getContentResolver(), Settings.Global.DEVICE_NAME, "Test Phone");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0";
    }

    public String url() {
        return server.url("/").toString();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (request.getPath().startsWith("/mms/ping/v1/ping")) {
            return new MockResponse().setBody("pong");
        }
        apiCalls.incrementAndGet();
        calls.add(request);
        String key = NativeUtils.getApiCipherKey(context);
        String body = request.getBody().readUtf8();
        String plain = "gzip".equals(request.getHeader("X-Content-Encoding"))
                ? GzipUtils.gzipDecompress(CryptoUtils.decryptBase64ToBytes(context, body, key))
                : CryptoUtils.decryptBase64ToString(context, body, key);
        if (plain == null || !CryptoUtils.md5Hex(plain).equals(request.getHeader("X-Request-Digest"))) {
            return new MockResponse().setResponseCode(400);
        }
        bodies.add(plain);
        MockResponse answer = answers.poll();
        return answer != null ? answer : new MockResponse().setResponseCode(500);
    }

    /** An answer encrypted the way the API encrypts, marked by X-Response-Digest. */
    public static MockResponse encrypted(Context context, String json) {
        return new MockResponse()
                .setHeader("X-Response-Digest", CryptoUtils.md5Hex(json))
                .setBody(CryptoUtils.encryptStringToBase64(json, NativeUtils.getApiCipherKey(context)));
    }

    /** Puts the servers in UrlEngine's pool for one API path and lets their ping round finish. */
    public static void addToPool(Context context, String path, StandInApiServer... servers) throws InterruptedException {
        List<ApiProxy> proxies = new ArrayList<>();
        for (StandInApiServer server : servers) {
            proxies.add(new ApiProxy.Builder().withProxy(server.url()).withCert("ignore").withApi(path).build());
        }
        UrlEngine.addProxyList(context, proxies);
        for (StandInApiServer server : servers) {
            long end = System.currentTimeMillis() + 5000;
            while (UrlEngineProbe.find(server.url()).getPing() < 0) {
                if (System.currentTimeMillis() > end) fail("no ping answer from " + server.url());
                Thread.sleep(20);
            }
        }
        // The ping round ends on the main looper (all answered, or its 3 s deadline); only then
        // do new proxies join the selection once a best list exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
