package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.settings.ConfigStore;
import settings.SettingsListener;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /** A settings listener that records the log, debug-config and proxy-block changes it hears. */
    public static class Recorder implements SettingsListener {
        public final List<Boolean> logAllowed = new ArrayList<>();
        public final List<Boolean> debugConfig = new ArrayList<>();
        public final List<Boolean> proxyBlocked = new ArrayList<>();

        @Override public void onLogAllowChanged(boolean isLogAllowed) { logAllowed.add(isLogAllowed); }
        @Override public void onNetworkTypeChanged(String newNetworkType) { }
        @Override public void onHttpsProxyInfoChanged(String httpsProxyInfo) { }
        @Override public void onRemoteFetchedTimeChanged(long timestamp) { }
        @Override public void onDebugConfigChanged(boolean isEnabled) { debugConfig.add(isEnabled); }
        @Override public void onProxyBlockChanged(boolean isBlocked) { proxyBlocked.add(isBlocked); }
        @Override public void onCountryChanged(String isoCountry) { }
    }

    /**
     * The debug screen's log switch sets the level: both loggers follow it, and the settings
     * listener hears on the main thread whether debug logs are now allowed.
     */
    @Test
    public void logSwitchSetsBothLoggersAndTellsTheSettingsListener() {
        Recorder recorder = new Recorder();
        ConfigStore.INSTANCE.registerCallback(recorder);
        try {
            Logger.setLogLevel(Log.DEBUG);
            assertTrue(Logger.isLoggable(Log.DEBUG));
            assertTrue(SimpleLogger.isLoggable(Log.ERROR));
            assertTrue(recorder.logAllowed.isEmpty());
            ShadowLooper.idleMainLooper();
            assertEquals(List.of(true), recorder.logAllowed);

            Logger.setLogLevel(Log.ASSERT);
            assertFalse(Logger.isLoggable(Log.ERROR));
            assertFalse(SimpleLogger.isLoggable(Log.ERROR));

            ShadowLooper.idleMainLooper();
            assertEquals(List.of(true, false), recorder.logAllowed);
        } finally {
            Logger.setLogLevel(Log.ASSERT);
            ShadowLooper.idleMainLooper();
        }
    }
}
