package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.UserInfo;
import account.VipInfo;

import app.vpn.VpnActionKeys;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;
import co.mellevel.lib.model.VpnServer;
import vpn.VpnListener;

/**
 * The rules VpnAgent's connect rests on: protocol choice per VIP state, protocol switches from the
 * server list, withholding VIP servers once VIP ends, and how engine statuses reach listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnAgentRulesTest {
    private Application app;
    private VpnAgent agent;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        VpnAgentTest.freshSettings(app);
        agent = VpnAgent.getInstance(app);
    }

    @After
    public void tearDown() {
        VpnUserState.clearServerLists();
        VpnSettings.setRewardedTimestamp(app, 0);
        VpnSettings.setRewardedTimeMillis(app, 0);
        VpnUserState.saveUserInfo(app, new UserInfo(), false);
        VpnUserState.userInfo = null;
    }

    private static VpnServer server(String host, boolean vip) {
        VpnServer s = new VpnServer();
        s.host = host;
        s.protocol = "ov";
        s.isVipServer = vip;
        return s;
    }

    @Test
    public void switchProtocolIsKeptPerVipStateAndDefaultsToOv() {
        assertEquals("ov", agent.getCurrentProtocol());
        agent.switchProtocol("wg", true);
        assertEquals("wg", agent.getCurrentProtocol());
        assertEquals("wg", VpnSettings.getPreferredProtocol(app, true));
        // the free user's preference is untouched by a VIP switch
        assertEquals("ov", VpnSettings.getPreferredProtocol(app, false));
        agent.switchToIpsec();
        assertEquals("ipsec", agent.getCurrentProtocol());
        assertEquals("ipsec", VpnSettings.getPreferredProtocol(app, false));
    }

    @Test
    public void protocolPreferenceTurnsProtocolsOnAndOff() {
        agent.saveProtocolPreference(true, "ssr");
        agent.saveProtocolPreference(false, "ipsec");
        assertTrue(VpnSettings.isSsrEnabled(app));
        assertFalse(VpnSettings.isIpsecEnabled(app));
        assertFalse(VpnSettings.isIssrEnabled(app));
        assertTrue(agent.isForceSwitchProtocol());
        VpnSettings.setApplyDefaultProtocol(app, false);
        assertFalse(agent.isForceSwitchProtocol());
    }

    @Test
    public void filterFreeServersWithholdsVipServersAndDropsAVipSelection() {
        VpnServer free = server("10.0.0.1", false);
        VpnServer vip = server("10.0.0.2", true);
        VpnUserState.ovServers.add(free);
        VpnUserState.ovServers.add(vip);
        agent.setSelectedServer(vip);

        agent.filterFreeServers(true);

        assertEquals(1, VpnUserState.ovServers.size());
        assertEquals(free, VpnUserState.ovServers.get(0));
        assertNull(agent.getSelectedServer());
        assertTrue(agent.isAutoSelectServer());
    }

    /** A rewarded video makes a free user VIP for a while; a short server list loaded before stays offered. */
    @Test
    public void aRewardedUserKeepsAShortServerList() {
        VipInfo reward = new VipInfo();
        reward.type = "ad_video";
        long now = System.currentTimeMillis();
        reward.setStartTime(now);
        reward.setExpireTime(now + 3600_000L);
        VpnUserState.applyAdReward(reward);
        UserInfo user = new UserInfo();
        VpnUserState.userInfo = user;
        VpnUserState.saveUserInfo(app, user, false);
        VpnUserState.ovServers.add(server("10.0.0.1", false));
        VpnUserState.ovServers.add(server("10.0.0.2", true));

        assertTrue(VpnUserState.isRewardActive(app));
        assertEquals(2, agent.getAllowedServers("ov").size());
    }

    @Test
    public void ssrConnectedAndFailedCodesReachListenersAsConnectedAndOff() {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        List<Integer> errors = new CopyOnWriteArrayList<>();
        agent.addListener(new VpnListener() {
            public void onStatusChanged(int status) { statuses.add(status); }
            public void onError(int code, String message) { errors.add(code); }
            public void onServerSelected(VpnServer server) { }
            public boolean onCheckResult(int code, String message) { return false; }
            public void onConnected() { }
            public long measurePing(VpnServer server) { return 0; }
            public void onConnecting(VpnServer server) { }
            public boolean isServerValid(VpnServer server) { return true; }
            public void onVpnIntent(Intent intent) { }
            public void onServerDisconnected(VpnServer server) { }
            public void onDisconnected() { }
        });
        send(12, "ssr");
        send(13, "ssr");

        assertEquals(2, statuses.size());
        assertEquals(Integer.valueOf(8), statuses.get(0));
        assertEquals(Integer.valueOf(0), statuses.get(1));
        assertEquals(1, errors.size());
        assertEquals(Integer.valueOf(13), errors.get(0));
    }

    private void send(int status, String protocol) {
        Intent intent = new Intent(VpnActionKeys.getBroadcastStatusAction(app));
        intent.putExtra("status", status);
        intent.putExtra("protocol", protocol);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
