package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import ad.fullscreen.AppNextApiFullAd;
import app.ad2.AppNextNativeAd;
import app.vpn.VpnSettings;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import standin.OfferWall;

/**
 * The AppNext API ad asks the offer wall (its stand-in, named by appnext.offerwall.url) with the
 * client address the server list reported; the offer opens the ad screen, which closes once its
 * countdown is over.
 */
@RunWith(RobolectricTestRunner.class)
public class AppNextApiAdActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void offerForTheClientAddressOpensTheScreenThatClosesAfterTheCountdown() throws Exception {
        try (OfferWall wall = new OfferWall()) {
            System.setProperty(AppNextNativeAd.OFFER_WALL_URL_PROPERTY, wall.url());
            VpnSettings.setUserIp(app, "127.0.0.1");
            AppNextApiFullAd ad = new AppNextApiFullAd(app, "offer-1");
            AdConfigManager.adInstances.put("offer-1", ad);
            ad.setActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
            ad.ensureMainHandler();
            for (int i = 0; i < 100 && !ad.isReadyToShow(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            assertTrue(ad.hasCachedAd());
            AppNextApiAdActivity screen = Robolectric.buildActivity(AppNextApiAdActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            assertTrue(((TextView) screen.findViewById(R.id.tv_ad_title)).getText().toString().contains("offer-1"));
            assertTrue(((TextView) screen.findViewById(R.id.tv_ad_desc)).getText().toString().contains("127.0.0.1"));
            View close = screen.findViewById(R.id.iv_ad_close);
            assertEquals(View.GONE, close.getVisibility());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            close.performClick();
            assertTrue(screen.isFinishing());
        } finally {
            System.clearProperty(AppNextNativeAd.OFFER_WALL_URL_PROPERTY);
            VpnSettings.setUserIp(app, "");
            AdConfigManager.adInstances.remove("offer-1");
        }
    }
}
