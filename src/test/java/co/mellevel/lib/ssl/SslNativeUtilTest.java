package co.mellevel.lib.ssl;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start calls into libssI (SslUtil.reportAppInfo, the settings listener, the server
 * guard); without the library those calls must still return instead of failing the start.
 */
@RunWith(RobolectricTestRunner.class)
public class SslNativeUtilTest {

    @Test
    public void startCallsIntoTheNativeLayerReturn() throws Exception {
        SslNativeUtil.n0(RuntimeEnvironment.getApplication(), "{\"X-App-Type\":109}");
        SslNativeUtil.n1002(true);
        SslNativeUtil.n1001(System.currentTimeMillis());
        SslNativeUtil.n1006("US");
        SslNativeUtil.n4();

        assertEquals(0, new JSONArray(SslNativeUtil.n3()).length());
    }
}
