package co.mellevel.lib.debug;

import static app.vpn.UrlEngineProbe.useServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mellevel.spkv.SpKV;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.KvStoreHolder;
import app.util.Logger;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.MainActivity;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    /** Seven quick taps on the home status text arm the hidden trigger, the next opens the debug screen. */
    private static DebugActivity openFromHome() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View trigger = home.findViewById(R.id.tv_status);
        for (int i = 0; i < 7; i++) {
            trigger.performClick();
        }
        assertNull(shadowOf(home).getNextStartedActivity());
        trigger.performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(DebugActivity.class, opened).setup().get();
    }

    /** The debug screen opens from home on the stat store; its log switch turns logging on and off. */
    @Test
    public void hiddenTriggerOpensDebugScreenAndLogSwitchWorks() {
        DebugActivity debug = openFromHome();
        SpKV kv = KvStoreHolder.getKvStore(debug);
        View logSwitch = debug.findViewById(R.id.logSwitch);
        logSwitch.performClick();
        assertTrue(kv.decodeBool("log_enable"));
        assertTrue(Logger.isLoggable(Log.DEBUG));

        logSwitch.performClick();
        assertFalse(kv.decodeBool("log_enable"));
        assertFalse(Logger.isLoggable(Log.ERROR));

        debug.findViewById(R.id.nativeLogSwitch).performClick();
        assertTrue(Logger.nativeLogEnabled);
        assertTrue(kv.decodeBool("log_native_enable"));
    }

    /** With Proxy on, Test fetches the typed URL through the app's API proxy and shows the answer. */
    @Test
    public void testButtonFetchesTheTypedUrlThroughTheProxy() throws Exception {
        try (ApiServer proxy = new ApiServer(RuntimeEnvironment.getApplication())) {
            useServers(RuntimeEnvironment.getApplication(), "/mms/ping/v1/ping", proxy);
            DebugActivity debug = openFromHome();
            String url = "http://api.invalid/mms/ping/v1/ping";
            ((EditText) debug.findViewById(R.id.testInputEdit)).setText(url);
            debug.findViewById(R.id.proxySwitch).performClick();
            debug.findViewById(R.id.testButton).performClick();

            TextView result = debug.findViewById(R.id.testResultText);
            for (int i = 0; i < 100 && !result.getText().toString().contains("HTTP"); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String shown = result.getText().toString();
            assertTrue(shown, shown.startsWith(url + " proxy HTTP 200 in "));
            assertTrue(shown, shown.endsWith(" ms via 127.0.0.1:" + URI.create(proxy.url()).getPort()));
        }
    }
}
