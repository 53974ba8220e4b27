package co.mellevel.lib.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.mellevel.spkv.SpKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.Logger;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    /** Seven quick taps arm the hidden trigger, the next opens the debug screen; its log switch turns logging on and off. */
    @Test
    public void hiddenTriggerOpensDebugScreenAndLogSwitchWorks() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        View trigger = new View(host);
        SpKV kv = SpKV.openWithId("debug_test");
        DebugActivity.bindDebugTrigger(trigger, kv);

        for (int i = 0; i < 7; i++) {
            trigger.performClick();
        }
        assertNull(shadowOf(host).getNextStartedActivity());
        trigger.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), opened.getComponent().getClassName());

        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class, opened).setup().get();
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
}
