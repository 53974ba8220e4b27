package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.network.StringIds;
import app.util.Logger;
import settings.SettingsListener;

@RunWith(RobolectricTestRunner.class)
public class MultiToolSettingsFragmentTest {

    private static final int CONTAINER = 0x7f0a0265;

    private final List<Boolean> debugConfig = new ArrayList<>();

    @After
    public void tearDown() {
        Logger.setLogLevel(Log.ASSERT);
        Logger.debugConfig = false;
        ShadowLooper.idleMainLooper();
    }

    /**
     * Rows follow the preferences XML: App log, Use debug config, Country, Trust user certificate,
     * Push token.
     */
    @Test
    public void debugSwitchesTurnLoggingAndDebugConfigOnAndAreRemembered() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
        ConfigStore.INSTANCE.registerCallback(new SettingsListener() {
            @Override public void onLogAllowChanged(boolean isLogAllowed) { }
            @Override public void onNetworkTypeChanged(String newNetworkType) { }
            @Override public void onHttpsProxyInfoChanged(String httpsProxyInfo) { }
            @Override public void onRemoteFetchedTimeChanged(long timestamp) { }
            @Override public void onDebugConfigChanged(boolean isEnabled) { debugConfig.add(isEnabled); }
            @Override public void onProxyBlockChanged(boolean isBlocked) { }
            @Override public void onCountryChanged(String isoCountry) { }
        });
        activity.getSupportFragmentManager().beginTransaction()
                .replace(CONTAINER, new MultiToolSettingsFragment()).commit();
        ShadowLooper.idleMainLooper();

        ViewGroup rows = (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        assertFalse(Logger.isLoggable(Log.DEBUG));
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();

        assertTrue(Logger.isLoggable(Log.DEBUG));
        assertTrue(Logger.debugConfig);
        assertEquals(List.of(true), debugConfig);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean(activity.getString(StringIds.key_allow_log), false));
        assertTrue(prefs.getBoolean(activity.getString(StringIds.key_use_debug_config), false));
    }
}
