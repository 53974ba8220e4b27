package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ad.AdListenerAdapter;
import ad.AdPlacement;
import ad.BaseAd;
import ad.fullscreen.AdmobInterstitial;
import app.ad.reward.AdmobRewardedInterstitialAd;
import app.ixvebex.IxveBex;
import app.util.KvStoreHolder;
import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.block_test.BlockTestManagerTest;
import co.mellevel.lib.stat.StatAgent;
import model.PlacementItem;

/**
 * The shipped ad config (assets) is built by AdConfigManager, preloaded by AdManager2 and picked by
 * AdShow; the ads load and show through the SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdShowTest {
    private FragmentActivity activity;

    /** Records the listener events in order. */
    static class Events extends AdListenerAdapter {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onAdLoaded() {
            seen.add("loaded");
        }

        @Override
        public void onAdShown() {
            seen.add("shown");
        }

        @Override
        public void onAdImpression() {
            seen.add("impression");
        }

        @Override
        public void onAdDismissed() {
            seen.add("dismissed");
        }

        @Override
        public void onError() {
            seen.add("error");
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        app.config.RemoteConfigManager.getInstance().setContext(activity);
        // Rebuilt from the config on every test (loadAds skips a config it has already applied).
        AdManager2.refreshAds(activity, false);
        idle();
    }

    @After
    public void tearDown() {
        AdManager2.destroyAll();
        AdConfigManager.timingConfigs.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Events preload(String loadTiming, String adId) {
        new AdManager2.Builder(activity).setPlacement(loadTiming).build().preloadAds();
        Events events = new Events();
        AdConfigManager.adInstances.get(adId).setListener(events);
        idle();
        return events;
    }

    private BaseAd pick(String showTiming) {
        return new AdShow.Builder(activity).withPlacements(showTiming).build().show();
    }

    @Test
    public void interstitialLoadsThenShowsShownImpressionDismissed() {
        Events events = preload("load_connected", "connected-full-admob");
        assertEquals(List.of("loaded"), events.seen);

        BaseAd ad = pick("show_connected");
        assertSame(AdConfigManager.adInstances.get("connected-full-admob"), ad);
        ad.setListener(events);
        assertTrue(ad.hasCachedAd());
        idle();

        assertEquals(List.of("loaded", "shown", "impression", "dismissed"), events.seen);
    }

    @Test
    public void openAdShowsForTheReturnToApp() {
        Events events = preload("load_return_app", "return-open-admob");
        BaseAd ad = pick("show_return_app");
        assertEquals("open_admob", ad.getFormatPlatform());
        ad.setListener(events);
        assertTrue(ad.hasCachedAd());
        idle();

        assertEquals(List.of("loaded", "shown", "impression", "dismissed"), events.seen);
    }

    @Test
    public void failingNetworkFallsThroughToTheNextAd() {
        // The first ad of the placement has no unit id, so its network answers with an error.
        BaseAd failing = new AdmobInterstitial(activity, "");
        failing.setActivity(activity);
        AdConfigManager.adInstances.put("connected-full-admob", failing);
        AdPlacement connected = AdConfigManager.placementConfigs.get("connected");
        connected.getAds().set(0, new PlacementItem(failing, 0));

        Events events = preload("load_connected", "connected-full-admob");
        assertEquals(List.of("error"), events.seen);

        BaseAd ad = pick("show_connected");
        assertNotNull(ad);
        assertEquals("full_yandex", ad.getFormatPlatform());
    }

    @Test
    public void expiredCachedAdIsNotShown() throws InterruptedException {
        preload("load_connected", "connected-full-admob");
        for (BaseAd ad : AdConfigManager.adInstances.values()) {
            ad.setExpireMinutes(0);
        }
        Thread.sleep(5);

        assertNull(pick("show_connected"));
    }

    @Test
    public void rewardReachesTheRewardClaim() throws InterruptedException {
        preload("load_rewarded", "rewarded-admob");
        BaseAd ad = pick("show_rewarded");
        assertEquals("reward_video_admob", ad.getFormatPlatform());
        assertTrue(ad.hasCachedAd());
        idle();

        // RewardedSignTask runs on the executor; with no signed-in user the claim stays pending
        // for a retry.
        long end = System.currentTimeMillis() + 5000;
        while (!IxveBex.isPendingReward(activity) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(IxveBex.isPendingReward(activity));
    }

    /**
     * A rewarded interstitial that its listener shows as soon as it loads is shown and tracked; a
     * failed load that is retried still reaches the waiting listener.
     */
    @Test
    public void rewardedInterstitialShownOnLoadIsTrackedAndAFailedLoadIsHeard() {
        AdmobRewardedInterstitialAd ad = new AdmobRewardedInterstitialAd(activity, "reward-interstitial");
        ad.setActivity(activity);
        ad.ensureMainHandler();
        List<Boolean> shown = new ArrayList<>();
        ad.setListener(new AdListenerAdapter() {
            @Override
            public void onAdLoaded() {
                shown.add(ad.hasCachedAd());
            }
        });
        List<String> tracked = new ArrayList<>();
        StatAgent.setEventDiagLisenter((context, event) -> tracked.add(event));
        try {
            idle();
        } finally {
            StatAgent.setEventDiagLisenter(null);
        }
        assertEquals(List.of(true), shown);
        assertTrue(tracked.toString(), tracked.contains("ad_show_success_all"));

        AdmobRewardedInterstitialAd failing = new AdmobRewardedInterstitialAd(activity, "");
        failing.loadRetryCount = 1;
        failing.ensureMainHandler();
        Events events = new Events();
        failing.setListener(events);
        idle();
        assertEquals(List.of("error"), events.seen);
    }

    @Test
    public void blockTestType5StopsAllAds() {
        AdManager2.destroyAll();
        long now = System.currentTimeMillis() / 1000;
        BlockTestManagerTest.initWith(activity, false, "[5]", now - 60, now + 60);
        try {
            AdManager2.refreshAds(activity, false);
            idle();
            assertTrue(AdConfigManager.adInstances.isEmpty());
            assertNull(pick("show_connected"));
        } finally {
            BlockTestManagerTest.initWith(activity, false, "[]", now - 60, now + 60);
            KvStoreHolder.getKvStore(activity).removeValueForKey("block_test_config");
        }
        assertFalse(BlockTestManager.isTypeBlocked(5));
    }
}
