package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import app.dns.DgaResolver;
import app.util.Logger;
import app.vpn.UrlEngineProbe;
import app.vpn.VpnUserState;
import app.vpn2.ServerListLoaderTest;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnAgentTest;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.proxy.core.ApiProxy;
import co.mellevel.lib.serverguard.GuardPackages;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import config.OnlineConfigHelper;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import standin.ApiServer;
import standin.DnsResponder;

/**
 * Starts the program in its host, Robolectric: the manifest's application and launcher activity.
 * The stand-in API and DNS servers (stubs/standin) run on loopback; the remote config setting
 * proxy_server_config names the API server, whose server list names one IPsec server on this
 * machine (a UDP echo on 127.0.0.1 answers its pings), and the user has allowed the VPN before.
 * The device is in a region where the server guard runs, which trusts the key its shipped
 * package is signed with. It accepts the privacy terms and taps connect as a user would, runs
 * the VPN service the app starts as the system would, prints what the screen shows at each step
 * and saves screenshots to target/screenshots. Then the app starts again, in a new process that
 * finds the data the first start left: what its start-up reads from the kept remote config is
 * printed. Not part of the test suite; run with
 * {@code mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {VpnAgentTest.ShadowVpnBuilder.class, VpnAgentTest.ShadowTunFd.class})
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppLauncher {
    /** The dga zone the remote config names; the DNS stand-in answers its names with this proxy host. */
    private static final String DGA_ZONE = "dga.test";
    private static final String DGA_PROXY_HOST = "edge.localhost";

    // The servers run beside both starts; the later start finds the data the first one left.
    private static DatagramSocket echo;
    private static ApiServer api;
    private static File firstStartData;

    @AfterClass
    public static void stopServers() {
        if (api != null) {
            echo.close();
            api.close();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[app] " + app.getClass().getName() + " started");
        echo = startEcho();
        api = new ApiServer(app);
        try (DnsResponder dns = new DnsResponder(name -> null)) {
            pointAppAt(api, dns, echo.getLocalPort());
            ShadowVpnService.setPrepareResult(null);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            show(activity, "launch");
            screenshot(activity, "1-launch");

            activity.findViewById(R.id.btn_agree_privacy).performClick();
            for (int i = 0; i < 100 && VpnUserState.getIpsecServers(app).isEmpty(); i++) {
                settle(100);
            }
            show(activity, "privacy accepted, servers " + VpnUserState.getIpsecServers(app));

            activity.findViewById(R.id.btn_connect).performClick();
            show(activity, "connect tapped");
            // The system runs the VPN service the app asked for.
            VpnAgentTest.runStartedVpnService(app);
            settle(200);
            show(activity, "VPN service started");
            screenshot(activity, "2-connecting");
            String connected = app.getString(R.string.state_connected);
            TextView status = activity.findViewById(R.id.tv_status);
            for (int i = 0; i < 100 && !connected.contentEquals(status.getText()); i++) {
                settle(100);
            }
            settle(3000);
            show(activity, "after connect");
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("[next screen] " + next.getComponent().getShortClassName());
            }
            screenshot(activity, "3-connected");
            for (ApiServer.Call call : api.calls) {
                System.out.println("[api] " + call.path());
            }
            System.out.println("[dns] asked " + dns.askedNames);
            showGuard();
            // The process ends; the VPN service, which runs in it, stops with it.
            VpnAgent.getInstance(app).disconnect();
            settle(500);
        }
        firstStartData = app.getDataDir();
    }

    /**
     * The app starts again in a new process (a new application), on the device's data as the first
     * start left it: BaseApplication's start-up reads the remote config the first start activated
     * before this start's own fetch, asks the DNS stand-in for the dga domain it names, groups the
     * user for the block test, and the home screen opens with the paywall settings in place.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void runLater() throws Exception {
        // Robolectric gives each start its own data directory; this start's gets the first one's data.
        Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists(R.class.getPackage().getName() + "-dataDir");
        copy(firstStartData, data.toFile());
        try (DnsResponder dns = new DnsResponder(name -> name.endsWith("." + DGA_ZONE + ".") ? DGA_PROXY_HOST + "." : null)) {
            System.setProperty(DgaResolver.DNS_SERVER_PROPERTY, "127.0.0.1:" + dns.port());
            Application app = RuntimeEnvironment.getApplication();
            UrlEngineProbe.deviceLikeAPhone(app);
            System.out.println("[app] later start: " + app.getClass().getName() + " started on the first start's data "
                    + data.toFile().equals(app.getDataDir()));
            ApiProxy discovered = UrlEngineProbe.awaitProxy("https://" + DGA_PROXY_HOST + "/", 5000);
            System.out.println("[dns] asked " + dns.askedNames);
            System.out.println("[pool] proxy the DNS answer names: " + (discovered == null ? "none"
                    : discovered.getProxy() + " (source " + discovered.getSource() + ")"));
            System.out.println("[block test] group " + BlockTestManager.getTestGroupName()
                    + ", Adjust blocked " + BlockTestManager.isTypeBlocked(9));

            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            show(activity, "later start");
            System.out.println("[paywall] remote settings in use " + OnlineConfigHelper.isUsingOnlineConfig()
                    + ", home: " + OnlineConfigHelper.getFixSceneBean(activity, "home"));
            screenshot(activity, "4-later-start");
        }
    }

    /**
     * The stand-in API answers the server list with one server on 127.0.0.1; the remote config
     * (its stand-in reads the template the firebase.remoteconfig.url property names) puts the API
     * server in the proxy pool and names a dga zone for DNS proxy discovery, a block test that
     * blocks Adjust and the paywall settings; app.dns.server sends the app's DNS proxy queries to
     * the stand-in responder. The device names itself as a phone does (the API headers carry the
     * name) and is in the United Arab Emirates, where the server guard runs; app.serverguard.key
     * trusts its shipped package.
     */
    private static void pointAppAt(ApiServer api, DnsResponder dns, int ipsecPort) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        api.setServerList(ServerListLoaderTest.serverList(ipsecPort,
                new JSONArray().put(ServerListLoaderTest.server("127.0.0.1", "Local"))).toString());
        JSONObject proxies = new JSONObject().put("version", 1).put("DEFAULT", new JSONObject().put("server", new JSONArray()
                .put(new JSONObject().put("addr", api.url()).put("cert", "ignore"))
                .put(new JSONObject().put("dga", "1#" + DGA_ZONE + "#7").put("types", new JSONArray().put("dns")).put("cert", "ignore"))));
        long now = System.currentTimeMillis() / 1000;
        JSONObject blockTest = new JSONObject().put("name", "start_test").put("start_timestamp_s", now - 3600)
                .put("end_timestamp_s", now + 86400).put("block_types_new", new JSONArray().put(new JSONObject()
                        .put("is_allow", false).put("types", new JSONArray().put(9)).put("percent", 100)));
        // The paywall settings: the app's own guide, its conditions renamed so that a scene shows which one it came from.
        JSONObject guide = new JSONObject(new String(app.getAssets().open("config/purchase_guide_config.json").readAllBytes(),
                StandardCharsets.UTF_8).replace("local_", "remote_"));
        File template = File.createTempFile("remote-config", ".json");
        template.deleteOnExit();
        Files.write(template.toPath(), new JSONObject().put("entries", new JSONObject()
                .put("proxy_server_config", proxies.toString()).put("block_test_config", blockTest.toString())
                .put("purchase_guide_config", guide.toString())).toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, template.toURI().toString());
        System.setProperty(DgaResolver.DNS_SERVER_PROPERTY, "127.0.0.1:" + dns.port());
        UrlEngineProbe.deviceLikeAPhone(app);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("ae");
        System.setProperty("app.serverguard.key", GuardPackages.shippedPackageKey());
        // The server guard's steps are logged; showGuard prints them.
        Logger.setLogLevel(Log.INFO);
        System.out.println("[setup] stand-in API " + api.url() + ", DNS 127.0.0.1:" + dns.port()
                + ", server list: 127.0.0.1, IPsec port " + ipsecPort + " (UDP echo)");
        System.out.println("[setup] region AE; remote config names the dga zone " + DGA_ZONE
                + ", a block test and the paywall settings");
    }

    /** What the server guard logged in this start: its package, the nodes it applied, its check round. */
    private static void showGuard() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("DNSG")) {
                System.out.println("[guard] " + item.tag + ": " + item.msg);
            }
        }
        for (ApiProxy proxy : UrlEngineProbe.proxies()) {
            if (proxy.getSource() == ApiProxy.SOURCE_IMAGE_ALIVE) {
                System.out.println("[pool] server guard node " + proxy.getProxy());
            }
        }
    }

    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        for (File file : files == null ? new File[0] : files) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copy(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }

    /** A UDP echo on 127.0.0.1; it stops when the socket is closed. */
    public static DatagramSocket startEcho() throws Exception {
        DatagramSocket echo = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[512];
            while (!echo.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    echo.receive(p);
                    Thread.sleep(3); // a reply within the same millisecond would time as 0, a failed ping
                    echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                } catch (Exception e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return echo;
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void show(Activity activity, String step) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("[screen] " + step + ": " + text.toString().trim());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot] " + file.getAbsolutePath());
    }
}
