package app.api3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.vpn.CryptoUtils;
import app.vpn.VpnHelper;

import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.wireguard.WireGuardConfigs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

/**
 * WireGuard config from a VPN server: the stand-in API answers it over TLS on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A TLS stand-in on 127.0.0.1 with its own certificate, as a VPN server presents; returns its host. */
    private static String serveTls(ApiServer server) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(InetAddress.getLoopbackAddress().getHostAddress())
                .build();
        return "127.0.0.1:" + server.serveTls(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext());
    }

    @Test
    public void serverListRefreshStoresTheWireguardConfig() throws Exception {
        try (ApiServer server = new ApiServer(context)) {
            VpnServer vpnServer = new VpnServer();
            vpnServer.host = serveTls(server);

            WireGuardConfigs.refreshConfigs(context, List.of(vpnServer));

            String user = VpnHelper.getUserName(context);
            String publicKey = "";
            for (long end = System.currentTimeMillis() + 5000; publicKey.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
                publicKey = WireGuardConfigs.getPublicKey(context, vpnServer.host);
            }
            // the stand-in derives the peer key from the user name it was sent
            assertEquals(CryptoUtils.md5Hex(user), publicKey);
            ApiServer.Call call = server.calls.get(0);
            assertEquals("/getconf", call.path());
            assertTrue(call.query(), call.query().startsWith("v=1&rid="));
            assertTrue(call.query().endsWith("&un=" + user.substring(user.length() - 12)));
            JSONObject body = new JSONObject(call.body());
            assertEquals("wgconf", body.getString("conftype"));
            assertEquals(user, body.getString("username"));
        }
    }

    @Test
    public void refusedOrFailingServerGivesNull() throws Exception {
        try (ApiServer server = new ApiServer(context)) {
            String host = serveTls(server);
            server.refuseNext(401, "");
            server.refuseNext(503, "");

            assertNull(PushTokenStore.getWireguardConf(context, host));
            assertNull(PushTokenStore.getWireguardConf(context, host));
            assertEquals(2, server.calls.size());
        }
    }
}
