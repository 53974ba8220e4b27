package app.api3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.vpn.CryptoUtils;
import app.vpn.VpnHelper;

import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.wireguard.WireGuardConfigs;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * WireGuard config from a VPN server: a TLS stand-in on 127.0.0.1 with its own certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static MockWebServer tlsServer() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(InetAddress.getLoopbackAddress().getHostAddress())
                .build();
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        MockWebServer webServer = new MockWebServer();
        webServer.useHttps(server.sslSocketFactory(), false);
        webServer.start(InetAddress.getLoopbackAddress(), 0);
        return webServer;
    }

    @Test
    public void serverListRefreshStoresTheWireguardConfig() throws Exception {
        String key = NativeUtils.getApiCipherKey(context);
        String conf = "{\"errno\":0,\"peerconf\":{\"PublicKey\":\"peer-key-1\"}}";
        try (MockWebServer server = tlsServer()) {
            server.enqueue(new MockResponse().setBody(CryptoUtils.encryptStringToBase64(conf, key)));
            VpnServer vpnServer = new VpnServer();
            vpnServer.host = "127.0.0.1:" + server.getPort();

            WireGuardConfigs.refreshConfigs(context, List.of(vpnServer));

            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            String user = VpnHelper.getUserName(context);
            assertTrue(request.getPath(), request.getPath().startsWith("/getconf?v=1&rid="));
            assertTrue(request.getPath().endsWith("&un=" + user.substring(user.length() - 12)));
            String plain = CryptoUtils.decryptBase64ToString(context, request.getBody().readUtf8(), key);
            assertEquals(CryptoUtils.md5Hex(plain), request.getHeader("X-Request-Digest"));
            JSONObject body = new JSONObject(plain);
            assertEquals("wgconf", body.getString("conftype"));
            assertEquals(user, body.getString("username"));
            String publicKey = "";
            for (long end = System.currentTimeMillis() + 5000; publicKey.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                publicKey = WireGuardConfigs.getPublicKey(context, vpnServer.host);
            }
            assertEquals("peer-key-1", publicKey);
        }
    }

    @Test
    public void refusedOrFailingServerGivesNull() throws Exception {
        try (MockWebServer server = tlsServer()) {
            server.enqueue(new MockResponse().setResponseCode(401));
            server.enqueue(new MockResponse().setResponseCode(503));
            String host = "127.0.0.1:" + server.getPort();

            assertNull(PushTokenStore.getWireguardConf(context, host));
            assertNull(PushTokenStore.getWireguardConf(context, host));
            assertEquals(2, server.getRequestCount());
        }
    }
}
