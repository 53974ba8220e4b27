package app.ads.returnad;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.RemoteConfigManager;
import app.util.KvStoreHolder;

/**
 * The return-to-app ad waits return_ad_interval_sec seconds after the app went to background;
 * a missing, zero or bad value means 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class ReturnAdControlTest {

    private static long intervalFor(String seconds) {
        Context context = RuntimeEnvironment.getApplication();
        RemoteConfigManager.getInstance().setContext(context);
        if (seconds == null) {
            KvStoreHolder.getKvStore(context).removeValueForKey("return_ad_interval_sec");
        } else {
            KvStoreHolder.getKvStore(context).encode("return_ad_interval_sec", seconds);
        }
        return ReturnAdControl.getReturnAdInterval();
    }

    @Test
    public void remoteSecondsBecomeMilliseconds() {
        assertEquals(5000L, intervalFor("5"));
    }

    @Test
    public void missingZeroOrBadValueFallsBackToTenSeconds() {
        assertEquals(10000L, intervalFor(null));
        assertEquals(10000L, intervalFor("0"));
        assertEquals(10000L, intervalFor("soon"));
    }
}
