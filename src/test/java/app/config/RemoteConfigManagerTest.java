package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.KvStoreHolder;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @After
    public void clearBackends() {
        System.clearProperty(FirebaseRemoteConfig.URL_PROPERTY);
        System.clearProperty(AGConnectConfig.URL_PROPERTY);
    }

    private static File template(String json) throws Exception {
        File file = File.createTempFile("remote_config", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void waitFor(AtomicBoolean flag) throws InterruptedException {
        for (int i = 0; i < 100 && !flag.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The xml defaults are read before any fetch; a fetch replaces them and is cached in the store. */
    @Test
    public void defaultsThenFetchedValuesApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        manager.updateOnlineConfig(app, R.xml.remote_config_defaults, false);
        assertEquals("10", manager.getOnlineString("return_ad_interval_sec"));

        System.setProperty(FirebaseRemoteConfig.URL_PROPERTY, template(
                "{\"entries\":{\"return_ad_interval_sec\":\"25\",\"exp_name\":\"b\"}}").toURI().toString());
        manager.reFetchConfig(app);
        for (int i = 0; i < 100 && !manager.isFetchSucceeded(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(manager.isFetchSucceeded());
        assertEquals("25", manager.getOnlineString("return_ad_interval_sec"));
        assertEquals("25", KvStoreHolder.getKvStore(app).decodeString("return_ad_interval_sec"));
        assertTrue(manager.getFetchTimeMillis() > 0);
    }

    /** A Huawei fetch takes effect and records its time, which is what getFetchTimeMillis reports. */
    @Test
    public void hmsFetchIsApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HmsRemoteConfig hms = new HmsRemoteConfig();
        hms.init(app);
        hms.applyDefaultConfig(R.xml.remote_config_defaults);
        assertEquals("10", hms.getString("return_ad_interval_sec"));

        System.setProperty(AGConnectConfig.URL_PROPERTY, template(
                "{\"entries\":{\"return_ad_interval_sec\":\"40\"}}").toURI().toString());
        AtomicBoolean done = new AtomicBoolean();
        hms.fetchRemoteConfig(app, 0, new RemoteConfigCallback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFailure() {
            }
        });
        waitFor(done);
        assertTrue(done.get());
        assertEquals("40", hms.getString("return_ad_interval_sec"));
        assertTrue(hms.getFetchTimeMillis() > 0);
    }

    /** Without a reachable backend the fetch fails, and the values in force stay. */
    @Test
    public void failedFetchKeepsDefaults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HmsRemoteConfig hms = new HmsRemoteConfig();
        hms.init(app);
        hms.applyDefaultConfig(R.xml.remote_config_defaults);
        String before = hms.getString("return_ad_interval_sec");
        AtomicBoolean failed = new AtomicBoolean();
        hms.fetchRemoteConfig(app, 0, new RemoteConfigCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
                failed.set(true);
            }
        });
        waitFor(failed);
        assertTrue(failed.get());
        assertEquals(before, hms.getString("return_ad_interval_sec"));
    }
}
