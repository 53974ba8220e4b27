package co.mellevel.lib.block_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.settings.ConfigStore;
import app.util.KvStoreHolder;
import app.util.LoggerTest;

import java.util.List;

import settings.SettingsListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockTestManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Saves a block test whose single group (is_allow, types, 100 percent) runs from startS to endS, and inits it. */
    public static boolean initWith(Context context, boolean allow, String types, long startS, long endS) {
        String config = "{\"name\":\"t\",\"start_timestamp_s\":" + startS + ",\"end_timestamp_s\":" + endS
                + ",\"block_types_new\":[{\"is_allow\":" + allow + ",\"types\":" + types + ",\"percent\":100}]}";
        KvStoreHolder.getKvStore(context).encode("block_test_config", config);
        return BlockTestManager.init(context);
    }

    private static long nowS() {
        return System.currentTimeMillis() / 1000;
    }

    /** The group is process-wide: leave one that blocks nothing for the other tests. */
    @After
    public void blockNothing() {
        initWith(context, false, "[]", nowS() - 60, nowS() + 3600);
    }

    @Test
    public void groupInItsWindowBlocksItsTypes() {
        assertTrue(initWith(context, false, "[9]", nowS() - 60, nowS() + 3600));

        assertTrue(BlockTestManager.isTypeBlocked(9));
        assertFalse(BlockTestManager.isTypeBlocked(6));
    }

    @Test
    public void allowGroupBlocksEveryTypeItDoesNotList() {
        assertTrue(initWith(context, true, "[6]", nowS() - 60, nowS() + 3600));

        assertFalse(BlockTestManager.isTypeBlocked(6));
        assertTrue(BlockTestManager.isTypeBlocked(1));
    }

    @Test
    public void settingsHearTheProxyBlockOfTheGroupJustDecided() {
        LoggerTest.Recorder recorder = new LoggerTest.Recorder();
        SettingsListener previous = ConfigStore.INSTANCE.getCallback();
        ConfigStore.INSTANCE.registerCallback(recorder);
        try {
            initWith(context, false, "[6]", nowS() - 60, nowS() + 3600);
        } finally {
            if (previous != null) ConfigStore.INSTANCE.registerCallback(previous);
        }

        assertEquals(List.of(true), recorder.proxyBlocked);
    }

    @Test
    public void configOutsideItsWindowIsNoTest() {
        assertFalse(initWith(context, false, "[9]", nowS() + 3600, nowS() + 7200));
    }
}
