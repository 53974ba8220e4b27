package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ad.ActivityBannerController;

/**
 * A screen's ActivityBannerController loads the configured banner through BannerAdAgent and the
 * stand-in SDK, and shows it in the screen's banner_container.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdAgentTest {

    @Test
    public void bannerFillsBannerContainer() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        app.config.RemoteConfigManager.getInstance().setContext(activity);
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.banner_container);
        activity.setContentView(container);

        new ActivityBannerController(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, container.getChildCount());
        assertNotNull(container.findViewById(R.id.admobBannerRootView));
    }
}
