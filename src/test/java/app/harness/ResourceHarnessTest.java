package app.harness;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.StringIds;

@RunWith(RobolectricTestRunner.class)
public class ResourceHarnessTest {
    @Test
    public void pinnedStringIdResolvesThroughContext() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R.string.app_name),
                context.getString(StringIds.app_name));
        assertEquals(0x7f120049, StringIds.app_name);
    }
}
