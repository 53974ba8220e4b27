package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import account.UserInfo;
import app.vpn.UrlEngineProbe;
import app.vpn.VpnSettings;
import app.vpn.VpnUserState;
import app.vpn2.ServerListLoaderTest;
import co.mellevel.lib.model.DefaultPort;
import co.mellevel.lib.model.Port;
import co.mellevel.lib.model.VpnServer;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.AppLauncher;
import standin.ApiServer;
import standin.IssrServer;
import vpn.VpnListener;

/**
 * A connect through VpnAgent starts ACVpnService with the extras it reads; the protocol's engine
 * stand-in brings the tunnel up and status 8 reaches the VpnListener; a disconnect returns to 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnAgentTest.ShadowVpnBuilder.class, VpnAgentTest.ShadowTunFd.class, VpnAgentTest.ShadowLocalSocket.class})
public class VpnAgentTest {

    /**
     * The device side of VpnService.Builder: records the tunnel settings (the framework's own
     * address parsing is not on the JVM) and hands out a file as the tun device.
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        static final List<String> addresses = new CopyOnWriteArrayList<>();

        @RealObject
        private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) {
            addresses.add(address + "/" + prefix);
            return real;
        }

        @Implementation
        protected VpnService.Builder addAddress(java.net.InetAddress address, int prefix) {
            addresses.add(address.getHostAddress() + "/" + prefix);
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addRoute(java.net.InetAddress address, int prefix) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return real;
        }

        @Implementation
        protected VpnService.Builder addSearchDomain(String domain) {
            return real;
        }

        @Implementation
        protected VpnService.Builder allowFamily(int family) {
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            File tun = File.createTempFile("tun", null);
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** The tun device as a file; detaching hands the engine a descriptor number. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowTunFd extends org.robolectric.shadows.ShadowParcelFileDescriptor {
        private static final java.util.concurrent.atomic.AtomicInteger nextFd = new java.util.concurrent.atomic.AtomicInteger(100);

        @Implementation
        protected int detachFd() {
            return nextFd.incrementAndGet();
        }

        @Implementation
        @Override
        protected void close() {
            // the file behind the tun stays until the test ends
        }
    }

    /** The device's unix sockets: the tun descriptor goes to tun2socks through one. */
    @Implements(android.net.LocalSocket.class)
    public static class ShadowLocalSocket {
        @Implementation
        protected void connect(android.net.LocalSocketAddress endpoint) {
        }

        @Implementation
        protected void setFileDescriptorsForSend(java.io.FileDescriptor[] fds) {
        }

        @Implementation
        protected java.io.OutputStream getOutputStream() {
            return new java.io.ByteArrayOutputStream();
        }

        @Implementation
        protected void close() {
        }
    }

    private Application app;
    private VpnAgent agent;
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();
    private ServiceController<ACVpnService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        freshSettings(app);
        // the user has allowed the VPN before
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        agent = VpnAgent.getInstance(app);
        agent.addListener(new Recorder());
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        VpnUserState.clearServerLists();
    }

    /** A server on 127.0.0.1 with one port. */
    public static VpnServer server(String protocol, String proto, int port) {
        VpnServer server = new VpnServer();
        server.host = "127.0.0.1";
        server.protocol = protocol;
        server.addPort(new DefaultPort("127.0.0.1", proto, port));
        return server;
    }

    /** Runs the started service as the system would and waits for the listener to see status. */
    private void startServiceAndAwait(int status) throws Exception {
        service = runStartedVpnService(app);
        await(status);
    }

    /** Runs the VPN service the app started as the system would, passing over starts of other services. */
    public static ServiceController<ACVpnService> runStartedVpnService(Application app) {
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !ACVpnService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        ServiceController<ACVpnService> service = Robolectric.buildService(ACVpnService.class, started).create();
        service.get().onStartCommand(started, 0, 1);
        return service;
    }

    private void await(int status) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!statuses.contains(status) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectsAndDisconnects(String protocol, String proto, int port) throws Exception {
        connectsAndDisconnects(server(protocol, proto, port));
    }

    /** Connects to server, or with null to the server the agent picks, then disconnects. */
    private void connectsAndDisconnects(VpnServer server) throws Exception {
        ShadowVpnBuilder.addresses.clear();
        assertTrue(server == null ? agent.connect() : agent.connect(server));
        server = agent.getSelectedServer();

        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(ACVpnService.class.getName(), started.getComponent().getClassName());
        assertEquals(server.protocol, started.getStringExtra("protocol"));
        Port sent = (Port) started.getSerializableExtra("connect_port");
        assertEquals(server.getTotalPorts().get(0).port, sent.port);
        assertTrue(System.currentTimeMillis() - VpnSettings.getConnectTimeStamp(app) < 60000);

        startServiceAndAwait(8);
        assertTrue(statuses + " " + errors, statuses.contains(8));
        assertTrue(agent.isConnected());
        assertFalse(ShadowVpnBuilder.addresses.isEmpty());
        assertEquals(server, agent.getConnectedServer());

        agent.disconnect();
        await(0);
        assertEquals(Integer.valueOf(0), statuses.get(statuses.size() - 1));
        assertFalse(agent.isConnected());
        assertNull(agent.getConnectedServer());
    }

    @Test
    public void ipsecConnectReachesConnectedAndDisconnectReturnsToIdle() throws Exception {
        connectsAndDisconnects("ipsec", "udp", 500);
    }

    private static final String LOG_PATH = "/mms/report/v2/connection";

    /** The pinged WireGuard servers of a list are offered; a connect also sends its connection log. */
    @Test
    public void wireGuardServerOfTheListConnectsAndDisconnects() throws Exception {
        try (DatagramSocket echo = AppLauncher.startEcho(); ApiServer api = new ApiServer(app)) {
            ServerListLoaderTest.pingingLoad(app, new JSONObject()
                    .put("config", new JSONObject().put("connect_priority", new JSONArray().put(128)))
                    .put("servers", new JSONArray().put(ServerListLoaderTest.server("127.0.0.1", "Local")
                            .put("service_type", 128).put("probes", new JSONArray().put("udp:" + echo.getLocalPort())))));
            assertEquals("wg", agent.getCurrentProtocol());
            assertEquals(1, VpnUserState.getWgServers(app).size());
            UrlEngineProbe.useServers(app, LOG_PATH, api);
            VpnUserState.userInfo = new UserInfo();
            VpnUserState.userInfo.userId = 1001;

            connectsAndDisconnects(null);
            for (long end = System.currentTimeMillis() + 5000; api.calls(LOG_PATH) == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            ApiServer.Call log = api.calls.stream().filter(call -> call.path().equals(LOG_PATH)).findFirst().get();
            assertEquals("WG", new JSONObject(log.body()).getString("protocol"));
            assertEquals(1, VpnSettings.getVisibleConnectCount(app));
        } finally {
            VpnUserState.userInfo = null;
        }
    }

    /** iSSR is connected once its command session has answered; a disconnect sends the close command. */
    @Test
    public void issrConnectReachesConnectedAndDisconnectClosesItsSession() throws Exception {
        // a device gives the app an empty stdin, which the iSSR start closes (ACVpnService.writeLogFifo)
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try (IssrServer issr = new IssrServer()) {
            ssr.AutoSwitchConfig.saveConfig(app, new JSONObject().put("password", "secret")
                    .put("protocol", "origin").put("obfs", "plain"), false, true);
            connectsAndDisconnects("issr", "tcp", issr.port());
            for (long end = System.currentTimeMillis() + 5000; issr.commands.isEmpty() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            assertTrue(issr.commands.toString(), issr.commands.get(0).startsWith("close "));
        }
    }

    /** A log fifo that can't be opened for writing is passed over, and the start goes on. */
    @Test
    public void logFifoThatCannotBeOpenedIsPassedOver() throws Exception {
        File cacheDir = java.nio.file.Files.createTempDirectory("cache").toFile();
        assertTrue(new File(cacheDir, "log_file_enable_fifo").mkdir());
        ACVpnService.writeLogFifo(cacheDir.getPath(), "close");
    }

    /** A slow connection's timer ends with the connection, and with the service. */
    @Test
    public void slowSpeedTimerEndsWithTheConnectionAndTheService() {
        service = Robolectric.buildService(ACVpnService.class).create();
        ACVpnService vpn = service.get();
        ReflectionHelpers.setField(vpn, "protocol", "ssr");
        vpn.handleStatus("ssr", 12);
        vpn.onTrafficUpdate(0, 0, 0, 0);
        assertNotNull(ReflectionHelpers.getField(vpn, "slowTimer"));
        vpn.handleStatus("ssr", 13);
        assertNull(ReflectionHelpers.getField(vpn, "slowTimer"));

        vpn.handleStatus("ssr", 12);
        vpn.onTrafficUpdate(0, 0, 0, 0);
        service.destroy();
        service = null;
        assertNull(ReflectionHelpers.getField(vpn, "slowTimer"));
    }

    @Test
    public void openVpnConnectReachesConnectedAndDisconnectReturnsToIdle() throws Exception {
        connectsAndDisconnects("ov", "udp", 1194);
    }

    @Test
    public void ssrConnectReachesConnectedAndDisconnectReturnsToIdle() throws Exception {
        try (java.net.ServerSocket ssrServer = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            ssr.AutoSwitchConfig.saveConfig(app, new org.json.JSONObject().put("password", "secret")
                    .put("protocol", "origin").put("obfs", "plain"), false, false);
            connectsAndDisconnects("ssr", "tcp", ssrServer.getLocalPort());
        }
    }

    @Test
    public void connectWaitsForVpnPermissionFirst() {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        try {
            assertFalse(agent.connect(server("ipsec", "udp", 500)));
            assertTrue(VpnAgent.pendingConnectNow);
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
            VpnAgent.pendingConnectNow = false;
        }
    }

    private class Recorder implements VpnListener {
        @Override
        public void onStatusChanged(int status) {
            statuses.add(status);
        }

        @Override
        public void onError(int code, String message) {
            errors.add(code + " " + message);
        }

        @Override
        public void onServerSelected(VpnServer server) {
        }

        @Override
        public boolean onCheckResult(int code, String message) {
            return false;
        }

        @Override
        public void onConnected() {
        }

        @Override
        public long measurePing(VpnServer server) {
            return 0;
        }

        @Override
        public void onConnecting(VpnServer server) {
        }

        @Override
        public boolean isServerValid(VpnServer server) {
            return true;
        }

        @Override
        public void onVpnIntent(Intent intent) {
        }

        @Override
        public void onServerDisconnected(VpnServer server) {
        }

        @Override
        public void onDisconnected() {
        }
    }

    /**
     * Each test starts on its own application's settings, not the store an earlier test opened,
     * and with no VpnAgent left from another test.
     */
    public static void freshSettings(android.content.Context app) throws Exception {
        java.lang.reflect.Field store = app.vpn.VpnSettings.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        com.mellevel.spkv.SpKV.initialize(app);
        java.lang.reflect.Field agent = VpnAgent.class.getDeclaredField("instance");
        agent.setAccessible(true);
        agent.set(null, null);
    }
}
