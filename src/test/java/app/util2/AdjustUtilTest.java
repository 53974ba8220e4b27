package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.userprop.UserPropertyUtil;

import com.adjust.sdk.Adjust;

@RunWith(RobolectricTestRunner.class)
public class AdjustUtilTest {

    @After
    public void clearServer() {
        System.clearProperty(Adjust.URL_PROPERTY);
    }

    private static void attribute(Application app, String network) throws Exception {
        File file = File.createTempFile("adjust", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), ("{\"adid\":\"a1\",\"attribution\":{\"network\":\"" + network
                + "\",\"campaign\":\"spring (123)\"}}").getBytes(StandardCharsets.UTF_8));
        System.setProperty(Adjust.URL_PROPERTY, file.toURI().toString());
        AdjustUtil.initByApplication(app, "device-1");
        for (int i = 0; i < 100 && !AdjustUtil.isAdjustInited(app); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(AdjustUtil.isAdjustInited(app));
    }

    /** A paid network marks the user non-organic, and the flag reads back where the API reads it. */
    @Test
    public void paidAttributionIsNonOrganic() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(AdjustUtil.isNonOrganic(app));
        attribute(app, "Facebook Installs");
        assertTrue(AdjustUtil.isNonOrganic(app));
        assertEquals("Non-organic", UserPropertyUtil.getProperty(app, "af_status"));
        assertEquals("spring", UserPropertyUtil.getProperty(app, "campaign"));
    }
}
