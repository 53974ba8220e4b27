/*
 * Chooses and wires up one ad to show for a list of timing ids. Each id leads through
 * AdConfigManager.timingConfigs to a ShowConfig, and its placement name leads through
 * AdConfigManager.placementConfigs to an AdPlacement holding PlacementItems. showAd walks timings
 * in order and attaches the shared CallbackForwarder to the ads it examines. It preloads related
 * placements and takes the first eligible ad. When none is found, it either reports show failures
 * at once or starts a timed wait that a late onAdUpdated can cancel. The constructor registers the
 * object as a lifecycle observer, and onDestroy settles any pending wait and detaches callbacks.
 */
package co.mellevel.lib.ad;

import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import ad.AdBridge;
import ad.AdPlacement;
import ad.AdRegistryListener;
import ad.BaseAd;
import model.PlacementItem;
import model.ShowConfig;
import app.ad2.NativeHomeAd;

import co.mellevel.lib.ad.config.AdMode;
import co.mellevel.lib.stat.StatAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdShow implements LifecycleObserver {
    private List<String> blacklist;
    private List<String> whitelist;
    private List<String> placements;
    private AdRegistryListener callback;
    /**
     * A single forwarder instance is set on every examined ad, so ad events reach the builder's
     * callback and the preload logic through one place.
     */
    private AdRegistryListener internalListener = new CallbackForwarder();
    private FragmentActivity activity;
    private String placement;
    private String scene;
    private boolean autoShow;
    /**
     * Non-zero only while a failed real show waits for a late ad. The delayed runnable, onDestroy
     * or CallbackForwarder.onAdUpdated resets it to 0, and whichever does so first decides the
     * outcome.
     */
    private long showStartTime;

    /**
     * Walks the same timing-to-placement chain as showAd and sets each ad's callback to null, so
     * ads stop calling into this instance after the activity is destroyed. Timing ids that do not
     * resolve to a ShowConfig are skipped.
     */
    private void detachListeners() {
        if (placements != null) {
            for (String timingId : placements) {
                Object timingObj = AdConfigManager.timingConfigs.get(timingId);
                if (!(timingObj instanceof ShowConfig)) continue;
                ShowConfig timingConfig = (ShowConfig) timingObj;
                AdPlacement placementConfig = (AdPlacement) AdConfigManager.placementConfigs.get(timingConfig.placement);
                if (placementConfig != null) {
                    for (PlacementItem adItem : (List<PlacementItem>) placementConfig.getAds()) {
                        if (adItem.ad != null) {
                            adItem.ad.setCallback(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * For every timing's afterShowTimings, builds an AdManager2 per placement name and preloads
     * it. autoShow becomes the reload flag and scene the content key. It runs when a show finds
     * nothing and each time an ad registers.
     */
    private void preloadAds() {
        if (placements != null) {
            for (String timingId : placements) {
                Object timingObj = AdConfigManager.timingConfigs.get(timingId);
                if (!(timingObj instanceof ShowConfig)) continue;
                ShowConfig timingConfig = (ShowConfig) timingObj;
                if (timingConfig.afterShowTimings != null) {
                    for (String p : (List<String>) timingConfig.afterShowTimings) {
                        new AdManager2.Builder(activity)
                                .setPlacement(p)
                                .setReloadEnabled(autoShow)
                                .setContentKey(scene)
                                .build()
                                .preloadAds();
                    }
                }
            }
        }
    }

    /**
     * Reports a show failure, with false, for every ad in the placement last stored by showAd. The
     * placement is stamped on each ad first, so the report is attributed to it. It does nothing
     * when that placement has no config.
     */
    private void hideAds() {
        if (AdConfigManager.placementConfigs.containsKey(placement)) {
            AdPlacement placementConfig = (AdPlacement) AdConfigManager.placementConfigs.get(placement);
            for (PlacementItem adItem : (List<PlacementItem>) placementConfig.getAds()) {
                if (adItem.ad != null) {
                    adItem.ad.setPlacementName(placement);
                    adItem.ad.trackShowFail(false);
                }
            }
        }
    }

    /**
     * Among CAROUSEL-weighted items only, finds the shown ad and the next carousel item after it,
     * then swaps the two in the list returned by getAds. For example, with [A carousel, B other, C
     * carousel] and A shown, shownIndex is 0, B is skipped, nextIndex is 2, and the list becomes
     * [C, B, A]. When the shown ad is the last carousel item, nextIndex stays -1 and nothing
     * moves.
     */
    private void moveCarouselAd(String placementName, BaseAd shown) {
        AdPlacement placementConfig = (AdPlacement) AdConfigManager.placementConfigs.get(placementName);
        if (placementConfig == null) return;
        List list = placementConfig.getAds();
        final int cnt = list.size();
        int shownIndex = -1;
        int nextIndex = -1;
        for (int i = 0; i < cnt; i++) {
            PlacementItem adItem = (PlacementItem) list.get(i);
            if (adItem.weight != AdMode.CAROUSEL) continue;

            if (adItem.ad == shown) {
                shownIndex = i;
            } else if (shownIndex >= 0) {
                nextIndex = i;
                break;
            }
        }

        if (shownIndex >= 0 && nextIndex >= 0 && shownIndex < nextIndex) {
            Collections.swap(list, shownIndex, nextIndex);
        }
    }

    /**
     * 显示广告
     */
    public BaseAd show() {
        return showAd(true);
    }

    /**
     * With real false, the call is a probe: it still selects the ad, attaches listeners and
     * preloads. It skips the stat event, the show-fail reports and the wait for a late ad. It
     * returns null when no ad qualifies.
     */
    public BaseAd showAd(boolean real) {
        AdConfigManager.getInstance(activity).setAllowIllegalShow(false);

        BaseAd result = null;
        int delaySeconds = 0;

        if (placements != null && !placements.isEmpty()) {
            for (String timingId : placements) {
                Object timingObj = AdConfigManager.timingConfigs.get(timingId);
                if (!(timingObj instanceof ShowConfig)) continue;

                ShowConfig timingConfig = (ShowConfig) timingObj;
                // Both fields are overwritten for each ShowConfig visited. After the loop they
                // describe the timing that produced the result or, when none did, the last
                // ShowConfig examined. hideAds and the delay depend on this.
                delaySeconds = timingConfig.delayShow;
                placement = timingConfig.placement;

                AdPlacement placementConfig = (AdPlacement) AdConfigManager.placementConfigs.get(placement);
                if (placementConfig != null) {
                    for (PlacementItem adItem : (List<PlacementItem>) placementConfig.getAds()) {
                        if (adItem.ad != null) {
                            adItem.ad.setPlacementName(placement);
                            adItem.ad.setVpnCountry(scene);

                            if (adItem.ad instanceof NativeHomeAd) {
                                ((NativeHomeAd) adItem.ad).setRefreshSeconds(timingConfig.homeDelayShow);
                            }

                            // The result == null test makes only the first eligible ad win. Any ad
                            // seen later falls into the else branch even if it could show.
                            if (adItem.ad.canShow(scene) && result == null) {
                                // A non-empty whitelist admits only the listed format platforms.
                                // Otherwise a non-empty blacklist excludes the listed ones, and
                                // with both empty any showable ad is taken. An ad that can show
                                // but is filtered out gets no listener and no failure report.
                                if (whitelist != null && !whitelist.isEmpty()) {
                                    for (String pName : whitelist) {
                                        if (TextUtils.equals(adItem.ad.getFormatPlatform(), pName)) {
                                            result = adItem.ad;
                                            result.setCallback(internalListener);
                                            break;
                                        }
                                    }
                                } else if (blacklist == null || blacklist.isEmpty()) {
                                    result = adItem.ad;
                                    result.setCallback(internalListener);
                                } else {
                                    boolean prevent = false;
                                    for (String pName : blacklist) {
                                        if (TextUtils.equals(adItem.ad.getFormatPlatform(), pName)) {
                                            prevent = true;
                                            break;
                                        }
                                    }

                                    if (!prevent) {
                                        result = adItem.ad;
                                        result.setCallback(internalListener);
                                    }
                                }
                            } else {
                                // Ads that cannot show, and every ad met after a result is chosen,
                                // still get the forwarder so that later load events reach it.
                                // During a real show, the ads after the result are reported as
                                // failed with true.
                                adItem.ad.setCallback(internalListener);
                                if (real && result != null) {
                                    adItem.ad.trackShowFail(true);
                                }
                            }
                        }
                    }
                }

                // Before-show timings are preloaded for each timing visited, including the one
                // that yields the result, since the break comes only after this step.
                if (timingConfig.beforeShowTimings != null) {
                    for (String p : (List<String>) timingConfig.beforeShowTimings) {
                        new AdManager2.Builder(activity)
                                .setPlacement(p)
                                .setReloadEnabled(autoShow)
                                .setContentKey(scene)
                                .build()
                                .preloadAds();
                    }
                }

                // Stops at the first timing that yields an ad and rotates its carousel so the next
                // show can start with a different carousel ad.
                if (result != null) {
                    moveCarouselAd(placement, result);
                    break;
                }
            }

            // The expected-show event is sent only on a real show and only when some timing
            // supplied a placement name, whether or not an ad was found.
            if (!TextUtils.isEmpty(placement)) {
                if (real) {
                    Map<String, String> map = new HashMap<>();
                    map.put("placement", placement);
                    StatAgent.onEvent(activity, "ad_show_expected_all", map);
                }

                // Without a callback, the failure is reported at once. With one, showStartTime
                // opens a wait. If delayShow is 3, the runnable fires after 3000 ms and reports
                // failure unless onAdUpdated has already cleared the marker. With a delay of 0 no
                // timer is set, so the wait lasts until onAdUpdated or onDestroy.
                if (real && result == null) {
                    if (callback == null) {
                        hideAds();
                    } else {
                        showStartTime = System.currentTimeMillis();
                        if (delaySeconds > 0) {
                            // new Handler() binds to the calling thread's Looper, so showAd must
                            // run on a thread that has one, such as the main thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (showStartTime > 0) {
                                        hideAds();
                                        showStartTime = 0;
                                    }
                                }
                            }, delaySeconds * 1000L);
                        }
                    }
                }
            }
        }

        if (result == null) {
            // Runs whenever nothing is returned, probes included, so after-show placements are
            // loading for the next attempt.
            preloadAds();
        }

        return result;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // A wait still pending at destroy counts as a failed show before callbacks are detached
        // and the observer is removed.
        if (showStartTime > 0) {
            hideAds();
            showStartTime = 0;
        }

        detachListeners();
        activity.getLifecycle().removeObserver(this);
    }

    /**
     * Searches placements in argument order and their items in list order, and returns the first
     * ad that reports isReadyToShow. Unknown placement names are skipped, and the method returns
     * null when nothing is ready.
     */
    public static BaseAd getReadyAd(String... placements) {
        for (String p : placements) {
            AdPlacement placementConfig = (AdPlacement) AdConfigManager.placementConfigs.get(p);
            if (placementConfig != null) {
                for (PlacementItem adItem : (List<PlacementItem>) placementConfig.getAds()) {
                    if (adItem.ad != null && adItem.ad.isReadyToShow()) {
                        return adItem.ad;
                    }
                }
            }
        }
        return null;
    }

    private AdShow(Builder builder) {
        this.activity = builder.activity;
        this.whitelist = builder.whitelist;
        this.blacklist = builder.blacklist;
        this.placements = builder.placements;
        this.scene = builder.scene;
        this.autoShow = builder.autoShow;
        this.callback = builder.callback;
        // Registering here means the builder's activity must be non-null, and it ties this
        // object's cleanup to that activity's ON_DESTROY.
        this.activity.getLifecycle().addObserver(this);
    }

    public static class Builder {
        private FragmentActivity activity;
        private List<String> whitelist;
        private List<String> blacklist;
        private List<String> placements;
        private String scene;
        /**
         * Reload stays enabled for preloaded placements unless changed.
         */
        private boolean autoShow = true;
        private AdRegistryListener callback;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        public AdShow build() {
            return new AdShow(this);
        }

        public Builder withPlacements(String... placements) {
            // Calling with no arguments leaves placements null, so showAd examines nothing and
            // returns null.
            if (placements.length > 0) {
                this.placements = new ArrayList<>();
                Collections.addAll(this.placements, placements);
            }
            return this;
        }
    }

    private class CallbackForwarder implements AdRegistryListener {
        @Override
        public void onAdUpdated(BaseAd adSource) {
            // Forwards only while a wait is pending, and at most once per wait. Clearing the
            // marker first stops the delayed runnable and onDestroy from reporting a failure for
            // an ad that did arrive.
            if (callback != null && showStartTime > 0) {
                showStartTime = 0;
                callback.onAdUpdated(adSource);
            }
        }

        @Override
        public void onAdRegistered(BaseAd adSource) {
            if (callback != null) {
                callback.onAdRegistered(adSource);
            }
            // Each registration also preloads the after-show placements of every timing.
            preloadAds();
        }

        @Override
        public void onAdUnregistered(BaseAd adSource) {
            // The forwarder and the unregistered ad are handed to AdBridge.bindListener.
            AdBridge.bindListener(this, adSource);
        }
    }
}
