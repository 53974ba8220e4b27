package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.common.AdShowPrefs;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBannerTest {

    /** Once the privacy terms are accepted on the home screen, its banner_container shows the launch banner. */
    @Test
    public void homeBannerFillsAfterConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            MainActivity activity = controller.get();
            FrameLayout container = activity.findViewById(R.id.banner_container);
            assertEquals(0, container.getChildCount());

            activity.findViewById(R.id.btn_agree_privacy).performClick();
            for (int i = 0; i < 100 && container.getChildCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            assertEquals(1, container.getChildCount());
            assertNotNull(container.findViewById(R.id.admobBannerRootView));
        } finally {
            AdShowPrefs.putBoolean(app, "agree_privacy", false);
        }
    }
}
