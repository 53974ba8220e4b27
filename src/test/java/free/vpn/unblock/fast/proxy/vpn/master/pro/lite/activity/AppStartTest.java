package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.common.AdShowPrefs;
import app.config.RemoteConfigManager;
import app.dns.DgaResolver;
import app.vpn.UrlEngineProbe;
import app.vpn.VpnUserState;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnAgentTest;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.proxy.core.ApiProxy;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.common.BaseApplication;

import standin.DnsResponder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VpnAgentTest.ShadowVpnBuilder.class, VpnAgentTest.ShadowTunFd.class})
public class AppStartTest {

    /** The manifest's application and launcher start; accepting the privacy terms starts the SDKs. */
    @Test
    public void launcherShowsHomeAndConsentStartsSdks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        assertFalse(AdShowPrefs.getBoolean(app, "agree_privacy"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            MainActivity activity = controller.get();
            assertNotNull(activity.findViewById(R.id.vpn_status_view));
            assertNotNull(activity.findViewById(R.id.btn_connect));
            View privacy = activity.findViewById(R.id.layout_privacy);
            assertEquals(View.VISIBLE, privacy.getVisibility());
            assertFalse(activity.isHidden);

            activity.findViewById(R.id.btn_agree_privacy).performClick();

            assertTrue(AdShowPrefs.getBoolean(app, "agree_privacy"));
            assertEquals(View.GONE, privacy.getVisibility());
            assertFalse(FirebaseApp.getApps(app).isEmpty());
            // Remote config starts on the SDK executor; its defaults become readable.
            String interval = null;
            for (int i = 0; i < 100 && !"10".equals(interval); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                interval = RemoteConfigManager.getInstance().getOnlineString("return_ad_interval_sec");
                Thread.sleep(50);
            }
            assertEquals("10", interval);
        } finally {
            // The stores outlive this test's application; later tests start without consent.
            AdShowPrefs.putBoolean(app, "agree_privacy", false);
        }
    }

    /**
     * A later start reads the remote config an earlier start activated, which the app's files
     * keep, before its own fetch: the start-up's DNS proxy discovery asks for the dga domain the
     * kept proxy_server_config names, and the proxy the answer names joins the API pool.
     */
    @Test
    public void laterStartDiscoversProxiesFromTheKeptRemoteConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String proxies = "{\"version\":1,\"DEFAULT\":{\"server\":[{\"dga\":\"1#kept.test#7\",\"types\":[\"dns\"],\"cert\":\"ignore\"}]}}";
        Files.write(new File(app.getFilesDir(), FirebaseRemoteConfig.ACTIVATED_FILE).toPath(), new JSONObject()
                .put("entries", new JSONObject().put("proxy_server_config", proxies))
                .put("fetch_time", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
        try (DnsResponder dns = new DnsResponder(name -> name.endsWith(".kept.test.") ? "edge.kept.test." : null)) {
            System.setProperty(DgaResolver.DNS_SERVER_PROPERTY, "127.0.0.1:" + dns.port());
            AdShowPrefs.putBoolean(app, "agree_privacy", true);

            app.onCreate();

            ApiProxy found = UrlEngineProbe.awaitProxy("https://edge.kept.test/", 5000);
            assertNotNull("the proxy the kept dga domain names reaches the pool", found);
            assertEquals(ApiProxy.SOURCE_DNS, found.getSource());
        } finally {
            System.clearProperty(DgaResolver.DNS_SERVER_PROPERTY);
            AdShowPrefs.putBoolean(app, "agree_privacy", false);
        }
    }

    /** A server picked on the list is connected, and the home screen shows the connection. */
    @Test
    public void pickedServerConnectsAndHomeShowsIt() throws Exception {
        Application app = consentedWithFreshAgent();
        ServiceController<ACVpnService> service = null;
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            TextView status = activity.findViewById(R.id.tv_status);
            assertEquals(app.getString(R.string.state_not_connected), status.getText().toString());

            activity.findViewById(R.id.server_name).performClick();
            Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(ServersActivity.class.getName(), list.getComponent().getClassName());
            VpnServer server = VpnAgentTest.server("ipsec", "udp", 500);
            shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                    new Intent().putExtra(ServersActivity.EXTRA_SERVER, server));
            assertEquals(app.getString(R.string.state_connecting), status.getText().toString());

            service = runVpnService(app, status);
            assertEquals(server.host, VpnAgent.getInstance(app).getConnectedServer().host);
            VpnAgent.getInstance(app).disconnect();
        } finally {
            if (service != null) {
                service.destroy();
            }
            VpnUserState.clearServerLists();
            AdShowPrefs.putBoolean(app, "agree_privacy", false);
        }
    }

    /**
     * A connect that fails in the engine (a server name that doesn't resolve) leaves the home
     * not connected with one failure dialog per attempt, picked by the failure count: the first
     * attempt's error comes before its timer ends, the retry's timer ends before its error, and
     * the first attempt's timer never acts on the retry.
     */
    @Test
    public void failedConnectShowsOneDialogPerAttempt() throws Exception {
        Application app = consentedWithFreshAgent();
        List<ServiceController<ACVpnService>> services = new ArrayList<>();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            VpnServer server = VpnAgentTest.server("ipsec", "udp", 500);
            server.host = "no-such-host.invalid";
            server.getTotalPorts().get(0).host = server.host;
            VpnAgent.getInstance(app).switchToIpsec();
            VpnUserState.getIpsecServers(app).add(server);

            // frames no longer move the clock on, so the engine's error comes first
            ShadowChoreographer.setPaused(true);
            activity.findViewById(R.id.btn_connect).performClick();
            services.add(runUntilEngineErrors(app, 1));
            assertEquals(app.getString(R.string.state_not_connected), ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            // type 1 asks for location access and retries
            AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.go_to_see), first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

            // the spinner's frames now run the retry's timer to its end while its service starts;
            // the dialog's frame is drawn before its button is tapped
            ShadowChoreographer.setPaused(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            services.add(runUntilEngineErrors(app, 2));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertEquals(2, ShadowDialog.getShownDialogs().size());
            // type 2 is the same location dialog; type 0 or 3 would be another text
            AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.go_to_see), second.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        } finally {
            services.forEach(ServiceController::destroy);
            VpnAgent.getInstance(app).switchToOv();
            VpnUserState.clearServerLists();
            AdShowPrefs.putBoolean(app, "agree_privacy", false);
        }
    }

    /** Runs the VPN service the app started until the engine has broadcast its error (status 11) the given number of times. */
    private static ServiceController<ACVpnService> runUntilEngineErrors(Application app, int errors) throws Exception {
        ServiceController<ACVpnService> service = VpnAgentTest.runStartedVpnService(app);
        for (int i = 0; i < 200 && shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> sent.getIntExtra("status", 0) == 11).count() < errors; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return service;
    }

    /**
     * Tapping connect on the home screen picks a listed server, connects, and the button shows it;
     * a disconnect afterwards shows no failure dialog, and the next connect shows the spinner.
     */
    @Test
    public void connectButtonConnectsAndShowsIt() throws Exception {
        Application app = consentedWithFreshAgent();
        ServiceController<ACVpnService> service = null;
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            VpnServer server = VpnAgentTest.server("ipsec", "udp", 500);
            server.setCountry("US");
            VpnAgent.getInstance(app).switchToIpsec();
            VpnUserState.getIpsecServers(app).add(server);

            ImageView button = activity.findViewById(R.id.btn_connect);
            // frames no longer move the clock on, so the connect ends before its timer starts
            ShadowChoreographer.setPaused(true);
            button.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            service = runVpnService(app, activity.findViewById(R.id.tv_status));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            assertEquals(R.drawable.ic_connect_on, shadowOf(button.getDrawable()).getCreatedFromResId());
            assertEquals(1.0f, button.getAlpha(), 0f);
            assertEquals(server.host, VpnAgent.getInstance(app).getConnectedServer().host);

            // the system stops the service the disconnect ends and the home reads not connected;
            // then frames run the timer the connect started on
            VpnAgent.getInstance(app).disconnect();
            service.destroy();
            service = null;
            TextView status = activity.findViewById(R.id.tv_status);
            for (int i = 0; i < 100 && !app.getString(R.string.state_not_connected).contentEquals(status.getText()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            ShadowChoreographer.setPaused(false);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            assertEquals(0, ShadowDialog.getShownDialogs().size());

            button.performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_view).getVisibility());
            VpnAgent.getInstance(app).disconnect();
        } finally {
            ShadowChoreographer.setPaused(false);
            if (service != null) {
                service.destroy();
            }
            VpnAgent.getInstance(app).switchToOv();
            VpnUserState.clearServerLists();
            AdShowPrefs.putBoolean(app, "agree_privacy", false);
        }
    }

    /** A user who accepted the terms and allowed the VPN before, on fresh settings with no VpnAgent left from another test. */
    private static Application consentedWithFreshAgent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        VpnAgentTest.freshSettings(app);
        ShadowVpnService.setPrepareResult(null);
        AdShowPrefs.putBoolean(app, "agree_privacy", true);
        return app;
    }

    /** Runs the VPN service the app started, as the system would, until the home status reads connected. */
    private static ServiceController<ACVpnService> runVpnService(Application app, TextView status) throws Exception {
        ServiceController<ACVpnService> service = VpnAgentTest.runStartedVpnService(app);
        String connected = app.getString(R.string.state_connected);
        for (int i = 0; i < 200 && !connected.contentEquals(status.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(connected, status.getText().toString());
        return service;
    }
}
