package co.mellevel.lib.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.network.StringIds;
import app.network.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class MultiToolActivityTest {

    /** The container (pinned id 0x7f0a0265) gets the settings fragment built from the pinned xml. */
    @Test
    public void opensWithTheSettingsFragmentInItsContainer() {
        ActivityController<MultiToolActivity> controller = Robolectric.buildActivity(MultiToolActivity.class);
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
}
