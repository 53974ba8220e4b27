package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import static app.vpn.UrlEngineProbe.useServers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import account.UserInfo;
import ad.AdListenerAdapter;
import ads.banner.PangleBannerAd;
import app.common.AdShowPrefs;
import app.vpn.VpnUserState;
import app.webpay.VipStateTask;

import co.mellevel.lib.VpnAgentTest;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final ExternalResource user = SubscribeActivityTest.userReset(app);

    /** Once the privacy terms are accepted on the home screen, its banner_container shows the launch banner. */
    @Test
    public void homeBannerFillsAfterConsent() throws Exception {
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

    /**
     * A free user's banner goes once the status call reports VIP, and a home started as VIP shows
     * none.
     */
    @Test
    public void aVipUserSeesNoHomeBanner() throws Exception {
        VpnAgentTest.freshSettings(app);
        UserInfo free = new UserInfo();
        free.userId = 42;
        free.token = "user-token-42";
        VpnUserState.saveUserInfo(app, free, false);
        VpnUserState.userInfo = free;
        try (ApiServer server = new ApiServer(app)) {
            useServers(app, ApiServer.STATUS_PATH, server);
            try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
                FrameLayout container = controller.get().findViewById(R.id.banner_container);
                controller.get().findViewById(R.id.btn_agree_privacy).performClick();
                idleWhile(() -> container.getChildCount() == 0);
                assertEquals(1, container.getChildCount());

                server.markVip(42);
                VipStateTask.start(app, null);
                idleWhile(() -> container.getChildCount() > 0);
                assertEquals(0, container.getChildCount());
            }
            try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
                FrameLayout container = controller.get().findViewById(R.id.banner_container);
                idleWhile(() -> container.getChildCount() == 0);
                assertEquals(0, container.getChildCount());
            }
        } finally {
            AdShowPrefs.putBoolean(app, "agree_privacy", false);
        }
    }

    /** A Pangle banner is reported loaded once it has its view to show. */
    @Test
    public void pangleBannerIsReportedLoadedWithItsView() throws Exception {
        PangleBannerAd ad = new PangleBannerAd(app, "banner-pangle");
        List<View> views = new ArrayList<>();
        ad.setListener(new AdListenerAdapter() {
            @Override
            public void onAdLoaded() {
                views.add(ad.getView());
            }
        });
        ad.ensureMainHandler();
        idleWhile(views::isEmpty);
        assertEquals(1, views.size());
        assertNotNull(views.get(0));
    }

    private static void idleWhile(java.util.function.BooleanSupplier waiting) throws InterruptedException {
        for (int i = 0; i < 60 && waiting.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
