package co.mellevel.lib.serverguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import app.dnsconfig.DecodeResult;
import app.dnsconfig.DecodedConfig;
import app.dnsconfig.PackageVerifier;
import app.fetch.FetchConfig;
import app.vpn.UrlEngineProbe;

import co.mellevel.lib.proxy.core.ApiProxy;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import schedule.ConfigStore;
import schedule.RoundScheduler;

@RunWith(RobolectricTestRunner.class)
public class ServerGuardManagerTest {
    private static final String KEY_SETTING = "app.serverguard.key";
    private static final String MODEL = "{\"interval\":600,\"pub_imgs\":[],\"img_th\":1,\"pr_th\":1,"
            + "\"nodes\":{\"DEFAULT\":[{\"addr\":\"https://guard-node.test/\",\"cert\":\"ignore\",\"api\":\"\"}]}}";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearSetting() {
        System.clearProperty(KEY_SETTING);
    }

    private static void trust(KeyPair keys) {
        System.setProperty(KEY_SETTING, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
    }

    /**
     * The saved package's nodes go to UrlEngine; its check round then finds the image gone, asks
     * the node's keepalive, and applies the newer package the node hands back.
     */
    @Test
    public void signedPackageIsAppliedAndACheckRoundRenewsIt() throws Exception {
        KeyPair keys = GuardPackages.newKeyPair();
        trust(keys);
        UrlEngineProbe.deviceLikeAPhone(app);
        try (MockWebServer images = new MockWebServer(); MockWebServer node = new MockWebServer()) {
            images.enqueue(new MockResponse().setResponseCode(404));
            images.start();
            String imageUrl = images.url("/pub/1.jpg").toString();
            String renewed = "{\"interval\":600,\"pub_imgs\":[],"
                    + "\"nodes\":{\"DEFAULT\":[{\"addr\":\"https://guard-node-2.test/\",\"cert\":\"ignore\"}]}}";
            byte[] newer = GuardPackages.build(keys.getPrivate(), 2, "20260301120000", renewed);
            node.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    if (request.getPath().startsWith("/mms/config/v2/proxy/keepalive/images")) {
                        return new MockResponse().setBody(new Buffer().write(newer));
                    }
                    return new MockResponse().setBody("pong");
                }
            });
            node.start();
            String nodeUrl = node.url("/").toString();
            String model = "{\"interval\":600,\"pub_imgs\":[\"" + imageUrl + "\"],\"img_th\":1,\"pr_th\":1,"
                    + "\"nodes\":{\"DEFAULT\":[{\"addr\":\"" + nodeUrl + "\",\"cert\":\"ignore\"}]}}";
            assertTrue(ConfigStore.save(app, GuardPackages.build(keys.getPrivate(), 1, "20260101120000", model)));

            ServerGuardManager.getInstance().init(new GuardConfig() {
                @Override
                public String getHost() {
                    return "XX";
                }

                @Override
                public FetchConfig getCacheStore() {
                    return null;
                }

                @Override
                public Application getApplication() {
                    return app;
                }
            });

            assertNotNull("the saved package's DEFAULT node reaches UrlEngine", UrlEngineProbe.awaitProxy(nodeUrl, 8000));
            ApiProxy renewedNode = UrlEngineProbe.awaitProxy("https://guard-node-2.test/", 8000);
            assertNotNull("the package from the keepalive replaces it", renewedNode);
            assertEquals(ApiProxy.SOURCE_IMAGE_ALIVE, renewedNode.getSource());
            assertNull(UrlEngineProbe.find(nodeUrl));
            RecordedRequest keepalive = node.takeRequest(1, TimeUnit.SECONDS);
            while (keepalive != null && !keepalive.getPath().contains("keepalive")) {
                keepalive = node.takeRequest(1, TimeUnit.SECONDS);
            }
            assertNotNull(keepalive);
            assertEquals("POST", keepalive.getMethod());
            assertTrue(keepalive.getPath().endsWith("?url=" + URLEncoder.encode(imageUrl, "UTF-8")));
            assertTrue(ServerGuardManager.getInstance().getFetchedTimestamp(app) > 0);
        }
    }

    @Test
    public void badSignatureIsRefused() throws Exception {
        KeyPair keys = GuardPackages.newKeyPair();
        trust(keys);
        byte[] data = GuardPackages.build(keys.getPrivate(), 1, "20260101120000", MODEL);
        assertTrue(new PackageVerifier(data, true).buildResult().isSuccess());

        data[data.length - 100] ^= 0x01;
        DecodeResult result = new PackageVerifier(data, false).buildResult();

        assertFalse(result.isSuccess());
        assertEquals("verify_failed", result.getError());
    }

    @Test
    public void withoutTheKeySettingAWellFormedPackageIsRefused() throws Exception {
        KeyPair keys = GuardPackages.newKeyPair();
        byte[] data = GuardPackages.build(keys.getPrivate(), 2, "20260101120000", MODEL);

        assertEquals("verify_failed", new PackageVerifier(data, false).buildResult().getError());
    }

    @Test
    public void unknownSignIdIsRefusedBeforeVerifying() throws Exception {
        KeyPair keys = GuardPackages.newKeyPair();
        trust(keys);
        byte[] data = GuardPackages.build(keys.getPrivate(), 3, "20260101120000", MODEL);

        assertEquals("invalid_sign_id", new PackageVerifier(data, false).buildResult().getError());
    }

    /**
     * A newer saved package signed with a key nobody trusts is refused; the package shipped with
     * the app is loaded instead, once its key is trusted.
     */
    @Test
    public void schedulerFallsBackFromARefusedPackageToTheShippedOne() throws Exception {
        trust(GuardPackages.newKeyPair());
        KeyPair other = GuardPackages.newKeyPair();
        assertTrue(ConfigStore.save(app, GuardPackages.build(other.getPrivate(), 1, "20270101120000", MODEL)));
        RoundScheduler scheduler = new RoundScheduler(Runnable::run, () -> {
        });
        scheduler.start(app, false);

        assertNull("both refused give nothing", scheduler.fetchConfig(false));

        System.setProperty(KEY_SETTING, GuardPackages.shippedPackageKey());
        DecodedConfig shipped = scheduler.fetchConfig(false);
        assertNotNull(shipped);
        assertEquals("https://localhost/", shipped.getModel().getNodes().get("DEFAULT").get(0).getProxy());
    }
}
