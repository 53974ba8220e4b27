/*
 * Builds the banner ads for one placement from remote JSON config, creating an AdMob or Adx banner
 * for each enabled entry and reporting to a BannerAdCallback. Each started entry is wrapped in a
 * BannerAdWrapper, which loads the ad after an optional delay and, after an optional show delay,
 * shows it if the callback agrees. The wrapper also pauses, resumes and destroys the ad on
 * lifecycle events. Entries marked preload are not loaded when preloadAd is false; their priority
 * and id go to the callback instead. activeWrappers tracks wrappers that have not failed, and
 * hasAds gates a single all-failed report.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ad.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.mellevel.lib.stat.config.ConfigHelper;
import app.util.Logger;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.w.b_2;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ads.base.AdEventListener;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ads.base.AdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerAdAgent implements LifecycleObserver {

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every started wrapper; the whole list is cleared when any one wrapper is destroyed.
     */
    private final List<BannerAdWrapper> wrappers = new ArrayList<>();
    /**
     * Wrappers whose ad has not failed; it is copy-on-write so onError can remove entries while
     * looping over it.
     */
    private CopyOnWriteArrayList<BannerAdWrapper> activeWrappers = new CopyOnWriteArrayList<>();
    private AppCompatActivity activity;
    private BannerAdCallback listener;
    /**
     * After setup it is true only if at least one wrapper was started; it is cleared once the
     * all-failed report is sent.
     */
    private boolean hasAds = false;
    /**
     * Maps priority to ad id for entries held back for preloading; a repeated priority keeps only
     * the last id.
     */
    private HashMap<Integer, String> preloadedAds = new HashMap<>();
    /**
     * Screen width in dp, computed by the first AdMob banner and reused by later ones.
     */
    private int screenWidth;

    public BannerAdAgent(AppCompatActivity activity, BannerAdCallback listener, boolean preloadAd) {
        // Defaults: wrappers are handed to the activity, the size is not adaptive and the height
        // is 0.
        this(activity, listener, true, false, 0, preloadAd);
    }

    public BannerAdAgent(AppCompatActivity activity, BannerAdCallback listener,
                         boolean autoResumeOrDestroy, boolean adaptiveBanner, int height, boolean preloadAd) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.listener = listener;
        setupAds(autoResumeOrDestroy, adaptiveBanner, height, preloadAd);
    }

    private void setupAds(boolean autoResumeOrDestroy, boolean adaptiveBanner, int height, boolean preloadAd) {
        if (activeWrappers == null) {
            activeWrappers = new CopyOnWriteArrayList<>();
        }
        // Both collections are emptied first so each setup starts with no ads. Without a callback
        // nothing loads, hasAds stays false and onPreloadList is not called.
        activeWrappers.clear();
        if (preloadedAds == null) {
            preloadedAds = new HashMap<>();
        }
        preloadedAds.clear();
        if (listener == null) return;
        loadAdsFromConfig(autoResumeOrDestroy, adaptiveBanner, height, preloadAd);

        // Only started wrappers count. For example, one preload entry and one normal entry with
        // preloadAd false give hasAds true and a one-entry preload map.
        hasAds = true;
        if (activeWrappers.size() <= 0) {
            hasAds = false;
        }
        if (preloadedAds != null && listener != null) {
            listener.onPreloadList(preloadedAds, hasAds);
        }
    }

    private AdmobBanner createAdmobBanner(String id, String placement, String remark, boolean adaptiveBanner, int height) {
        AdView bannerView = new AdView(appContext);
        bannerView.setId(R.id.admobBannerRootView);

        if (screenWidth == 0) {
            DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
            // For example, 1080 pixels at density 2.75 gives 392 dp after truncation.
            screenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        }
        // With adaptiveBanner the size is exactly the screen width by the given height; otherwise
        // the size comes from AdSize.a with that width.
        AdSize adSize = adaptiveBanner ? new AdSize(screenWidth, height) : AdSize.a(appContext, screenWidth);
        bannerView.setAdSize(adSize);

        AdmobBanner bannerAd = new AdmobBanner(appContext, bannerView, id);
        bannerAd.setPlacement(placement);
        // The placement name fills both the placement and the page.
        bannerAd.setPage(placement);
        bannerAd.setDescription(remark);
        return bannerAd;
    }

    private AdxBanner createAdxBanner(String id, String placement, String remark, boolean adaptiveBanner, int height) {
        b_2 bannerView = new b_2(appContext);
        bannerView.setId(R.id.adxBannerRootView);

        // Unlike the AdMob path, the width is recomputed on every call and not kept in
        // screenWidth.
        DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
        AdSize adSize = adaptiveBanner ? new AdSize(adWidth, height) : AdSize.a(appContext, adWidth);
        bannerView.setAdSizes(adSize);

        AdxBanner adxBanner = new AdxBanner(appContext, bannerView, id);
        adxBanner.setPlacement(placement);
        adxBanner.setPage(placement);
        adxBanner.setDescription(remark);
        return adxBanner;
    }

    private void loadAdsFromConfig(boolean autoResumeOrDestroy, boolean adaptiveBanner, int height, boolean preloadAd) {
        String adConfig;
        // When debug logging is on, the debug config key is read instead.
        if (Logger.isLoggable(Log.DEBUG)) {
            adConfig = "debug_banner_all_config";
        } else {
            adConfig = "banner_all_config";
        }
        JSONObject adJsonObject = ConfigHelper.getJsonConfig(adConfig);
        // A missing config, an empty placement name or no array under that placement leaves no
        // ads, which setupAds reports as hasAds false.
        if (adJsonObject == null) return;
        String placement = listener.getPlacement();
        if (TextUtils.isEmpty(placement)) return;
        JSONArray adArray = adJsonObject.optJSONArray(placement);
        if (adArray == null) return;

        String id, type;
        JSONObject adJson;
        for (int i = 0; i < adArray.length(); i++) {
            adJson = adArray.optJSONObject(i);
            // Entries with no object, no id or a type the callback has not enabled are skipped.
            // Types other than banner_admob and banner_adx are ignored even if enabled.
            if (adJson == null) continue;

            id = adJson.optString("id");
            if (TextUtils.isEmpty(id)) continue;

            type = adJson.optString("type");
            if (!isAdTypeEnabled(type)) continue;

            if ("banner_admob".equalsIgnoreCase(type)) {
                AdmobBanner admobBanner = createAdmobBanner(id, placement, adJson.optString("desc"), adaptiveBanner, height);
                BannerAdWrapper adWrapper = new BannerAdWrapper();
                adWrapper.ad = admobBanner;
                // Priority defaults to the entry's index, so three entries without priorities get
                // 0, 1 and 2.
                adWrapper.priority = adJson.optInt("priority", i);
                // With preload true and preloadAd false, the entry is only recorded. Its banner
                // view is still built but never loaded.
                if (adJson.optBoolean("preload", false) && !preloadAd) {
                    preloadedAds.put(adWrapper.priority, adWrapper.ad.getAdId());
                } else {
                    // Missing delays read as 0, which means the ad loads and shows at once.
                    adWrapper.delayShowMillis = adJson.optInt("delay_show_millis");
                    int delayLoadMillis = adJson.optInt("delay_load_millis");
                    if (autoResumeOrDestroy && activity != null) {
                        // Only with autoResumeOrDestroy set and an activity held is the wrapper
                        // passed to activity.a().a; the wrapper's onDestroy passes itself to
                        // activity.a().c.
                        activity.a().a(adWrapper);
                    }
                    wrappers.add(adWrapper);
                    activeWrappers.add(adWrapper);
                    // Loading starts here, during construction, before setupAds sets hasAds.
                    adWrapper.loadAd(delayLoadMillis);
                }
            } else if ("banner_adx".equalsIgnoreCase(type)) {
                AdxBanner adxBanner = createAdxBanner(id, placement, adJson.optString("desc"), adaptiveBanner, height);
                BannerAdWrapper adWrapper = new BannerAdWrapper();
                adWrapper.ad = adxBanner;
                adWrapper.priority = adJson.optInt("priority", i);
                if (adJson.optBoolean("preload", false) && !preloadAd) {
                    preloadedAds.put(adWrapper.priority, adWrapper.ad.getAdId());
                } else {
                    adWrapper.delayShowMillis = adJson.optInt("delay_show_millis");
                    int delayLoadMillis = adJson.optInt("delay_load_millis");
                    if (autoResumeOrDestroy && activity != null) {
                        activity.a().a(adWrapper);
                    }
                    wrappers.add(adWrapper);
                    activeWrappers.add(adWrapper);
                    adWrapper.loadAd(delayLoadMillis);
                }
            }

        }
    }

    private boolean isAdTypeEnabled(String type) {
        // With no callback, every type counts as disabled.
        return listener != null && listener.isTypeEnabled(type);
    }

    /**
     * Owns one banner ad. It uses adListener while loading and clickListener after showing, and
     * follows the host's lifecycle events.
     */
    private class BannerAdWrapper implements LifecycleObserver {

        private AdInfo ad;
        /**
         * For started wrappers this is overwritten from the config; only values above 0 delay
         * showing.
         */
        private long delayShowMillis = -1L;
        /**
         * Passed to shouldShowAd so the callback can choose among this placement's banners.
         */
        private int priority = 0;

        private Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        };

        private Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                loadAd(0);
            }
        };

        /**
         * Attached only while loading; showAd replaces it with clickListener.
         */
        private AdEventListener adListener = new AdEventListener() {

            @Override public void onError() {
                super.onError();
                Logger.debug("ad-admobBanner", "onError : " + ad.getAdId());
                if (activeWrappers == null) {
                    return;
                }
                if (ad != null) {
                    // Looping over the copy-on-write list walks a snapshot, so removing during the
                    // loop is allowed. Both branches remove any wrapper whose ad equals the failed
                    // one.
                    for (BannerAdWrapper wrapper : activeWrappers) {
                        if (wrapper.ad instanceof AdmobBanner) {
                            if (wrapper.ad.equals(ad)) {
                                activeWrappers.remove(wrapper);
                            }
                            continue;
                        }
                        if (wrapper.ad instanceof AdxBanner) {
                            if (wrapper.ad.equals(ad)) {
                                activeWrappers.remove(wrapper);
                            }
                        }
                    }
                }
                // Fires when the last remaining wrapper fails. For example, with ads A and B, A
                // failing leaves one wrapper; B failing empties the list and reports that all
                // failed, and hasAds false stops any repeat.
                if (hasAds && activeWrappers.size() == 0) {
                    if (listener != null) {
                        listener.onAllAdsFailed();
                    }
                    hasAds = false;
                }
            }

            @Override public void onLoaded() {
                super.onLoaded();
                // A positive delay posts showRunnable, which onDestroy can cancel; otherwise the
                // ad shows at once.
                if (delayShowMillis > 0) {
                    mainHandler.postDelayed(showRunnable, delayShowMillis);
                } else {
                    showAd();
                }
            }
        };

        /**
         * Both a click and leaving the app report onAdClicked with this ad.
         */
        private AdEventListener clickListener = new AdEventListener() {
            @Override public void onClick() {
                super.onClick();
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }

            @Override public void onLeftApplication() {
                super.onLeftApplication();
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }
        };

        private void loadAd(int delayMillis) {
            // An ad that is already loaded is shown at once, without attaching adListener.
            if (ad.isLoaded()) {
                showAd();
                return;
            }

            // The listener is attached before load so that onLoaded and onError reach this
            // wrapper.
            ad.setAdListener(adListener);

            // A delay above 0 postpones the load on the main handler by that many milliseconds.
            if (delayMillis > 0) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ad.load();
                    }
                }, delayMillis);
            } else {
                ad.load();
            }
        }

        private void showAd() {
            Logger.debug("ad-admobBanner", "adListener == null : " + (listener == null));
            if (listener == null) return;
            // The callback decides from the ad and its priority whether to show it. Either way
            // clickListener replaces adListener, so later load or error events no longer reach
            // adListener.
            if (listener.shouldShowAd(ad, priority)) {
                ad.show();
            }
            ad.setAdListener(clickListener);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            if (ad instanceof AdmobBanner) {
                ((AdmobBanner) ad).resume();
            } else if (ad instanceof AdxBanner) {
                ((AdxBanner) ad).resume();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            if (ad instanceof AdmobBanner) {
                ((AdmobBanner) ad).pause();
            } else if (ad instanceof AdxBanner) {
                ((AdxBanner) ad).pause();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            // A pending delayed show is removed so it cannot run after the ad is destroyed; the
            // listener is detached before each destroy.
            mainHandler.removeCallbacks(showRunnable);
            mainHandler.removeCallbacks(loadRunnable);
            if (ad instanceof AdmobBanner) {
                ad.setAdListener(null);
                ((AdmobBanner) ad).destroy();
            } else if (ad instanceof AdxBanner) {
                ad.setAdListener(null);
                ((AdxBanner) ad).destroy();
            }
            // activity is the agent's shared field, so only the first wrapper destroyed passes
            // itself to activity.a().c. Later wrappers find it null and skip that step.
            if (activity != null) {
                activity.a().c(this);
                activity = null;
            }
            // This clears the agent's list of all wrappers, not just this one.
            wrappers.clear();
        }
    }

}
