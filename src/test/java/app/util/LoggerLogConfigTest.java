package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.network.StringIds;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

@RunWith(RobolectricTestRunner.class)
public class LoggerLogConfigTest {

    /** The debug settings' "App log" switch is stored under the string at the pinned id 0x7f12014d. */
    @Test
    public void appLogSwitchStoredUnderPinnedKeyTurnsLoggingOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0x7f12014d, StringIds.key_allow_log);
        assertEquals(R.string.key_allow_log, StringIds.key_allow_log);
        Logger.setLogLevel(7);
        assertFalse(Logger.isLoggable(3));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_allow_log), true).commit();
        LoggerTest.Recorder recorder = new LoggerTest.Recorder();
        Logger.initLogConfig(context, recorder);

        long deadline = System.currentTimeMillis() + 5000;
        while (!Logger.isLoggable(3) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(Logger.isLoggable(3));
        // The level is set before the listener call is posted, so keep idling until it arrives.
        while (recorder.logAllowed.isEmpty() && System.currentTimeMillis() < deadline + 5000) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(List.of(true), recorder.logAllowed);
        Logger.setLogLevel(7);
        ShadowLooper.idleMainLooper();
    }
}
