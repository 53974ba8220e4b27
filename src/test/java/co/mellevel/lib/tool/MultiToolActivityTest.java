package co.mellevel.lib.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.network.StringIds;
import app.network.ViewIds;
import app.settings.ConfigStore;
import app.util.Logger;
import app.util.LoggerTest;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MultiToolActivityTest {

    @After
    public void tearDown() {
        Logger.setLogLevel(Log.ASSERT);
        Logger.debugConfig = false;
        ShadowLooper.idleMainLooper();
    }

    /**
     * Eight quick taps on the home connect view open the screen; its container (pinned id
     * 0x7f0a0265) gets the settings fragment built from the pinned xml.
     */
    @Test
    public void opensFromHomeWithTheSettingsFragmentInItsContainer() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 8; i++) {
            home.findViewById(R.id.vpn_status_view).performClick();
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MultiToolActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<MultiToolActivity> controller = Robolectric.buildActivity(MultiToolActivity.class, opened);
        MultiToolActivity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        Fragment fragment = activity.getSupportFragmentManager().getFragments().get(0);
        ViewGroup container = activity.findViewById(ViewIds.layout_container_multi_tool);
        assertNotNull(container);
        assertEquals(1, container.getChildCount());
        assertEquals(fragment.getView(), container.getChildAt(0));
        Preference allowLog = ((PreferenceFragmentCompat) fragment).findPreference(activity.getString(StringIds.key_allow_log));
        assertNotNull(allowLog);

        controller.pause().stop().destroy();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(0, container.getChildCount());
    }

    /**
     * Rows follow the preferences XML: App log, Use debug config, Country, Trust user certificate,
     * Push token.
     */
    @Test
    public void debugSwitchesTurnLoggingAndDebugConfigOnAndAreRemembered() {
        LoggerTest.Recorder recorder = new LoggerTest.Recorder();
        ConfigStore.INSTANCE.registerCallback(recorder);
        MultiToolActivity activity = Robolectric.buildActivity(MultiToolActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        ViewGroup container = activity.findViewById(ViewIds.layout_container_multi_tool);
        ViewGroup rows = (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        assertFalse(Logger.isLoggable(Log.DEBUG));
        rows.getChildAt(0).performClick();
        rows.getChildAt(1).performClick();

        assertTrue(Logger.isLoggable(Log.DEBUG));
        assertTrue(Logger.debugConfig);
        assertEquals(List.of(true), recorder.debugConfig);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean(activity.getString(StringIds.key_allow_log), false));
        assertTrue(prefs.getBoolean(activity.getString(StringIds.key_use_debug_config), false));
    }
}
