package app.vpn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.DatagramSocket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.vpn.EncryptedFileUtils;
import app.vpn.VpnHelper;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnAgentTest;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.executor.Priority;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.AppLauncher;

/**
 * A pinging load of the saved server list keeps the servers that answer, withholds VIP-only ones
 * from a free user, and VpnAgent then picks the answering server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListLoaderTest {
    private DatagramSocket echo;

    @Before
    public void startEcho() throws Exception {
        echo = AppLauncher.startEcho();
    }

    @After
    public void stopEcho() {
        echo.close();
        VpnUserState.clearServerLists();
    }

    /** An IPsec server of the list in the US. */
    public static JSONObject server(String host, String city) throws Exception {
        return new JSONObject().put("service_type", 4).put("host_ip", host).put("country", "US")
                .put("city", city).put("server_load", 10);
    }

    /** A server list whose IPsec servers answer on ipsecPort. */
    public static JSONObject serverList(int ipsecPort, JSONArray servers) throws Exception {
        return new JSONObject()
                .put("config", new JSONObject().put("ipsec", new JSONObject()
                        .put("eap_user", "user").put("eap_passwd", "secret").put("port", ipsecPort)))
                .put("servers", servers);
    }

    /** A pinging load of the given list, saved as the list the app fetched last. */
    public static void pingingLoad(Context context, JSONObject list) throws Exception {
        EncryptedFileUtils.writeEncryptedString(VpnHelper.getFilePath(context, "server_offline.ser"),
                list.toString(), "UTF-8", NativeUtils.getLocalCipherKey(context));
        VpnSettings.setServerListTime(context, System.currentTimeMillis());
        new ServerListLoader(context, Priority.HIGH, true).run();
    }

    @Test
    public void pingingLoadKeepsAnsweringFreeServersAndAgentPicksOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VpnAgentTest.freshSettings(context);
        pingingLoad(context, serverList(echo.getLocalPort(),
                new JSONArray().put(server("127.0.0.1", "Alpha")).put(server("127.0.0.2", "Beta")))
                .put("vip_servers", new JSONArray().put(server("127.0.0.1", "Gold"))));

        List servers = VpnUserState.getIpsecServers(context);
        assertEquals(servers.toString(), 1, servers.size());
        VpnServer answered = (VpnServer) servers.get(0);
        assertEquals("127.0.0.1", answered.host);
        assertTrue(answered.delay > 0);
        assertTrue(!answered.isVipServer);

        VpnAgent agent = VpnAgent.getInstance(context);
        assertEquals("ipsec", agent.getCurrentProtocol());
        agent.connect();
        assertEquals(answered.host, agent.getSelectedServer().host);
    }
}
