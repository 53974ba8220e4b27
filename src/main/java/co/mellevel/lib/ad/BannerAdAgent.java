/*
 * Builds, loads and places banner ads for one activity from a remote or bundled JSON config keyed
 * by placement. The constructor reads the placement's entries, creates one provider ad per allowed
 * entry, and wraps each ad in a lifecycle-aware wrapper. The wrapper loads the ad and, once it has
 * loaded, asks the callback whether to display it. The static showBannerAd puts an ad's view into
 * a container, using view ids, view tags and the static per-placement id map to decide whether an
 * existing banner may be replaced. Wrappers pass the activity's pause, resume and destroy events
 * on to their ads.
 */
package co.mellevel.lib.ad;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import ad.AdListenerAdapter;
import ad.BaseAd;
import ads.agent.AdmobAgent;
import ads.agent.BigoAgent;
import ads.agent.InMobiAgent;
import ads.agent.PangleAgent;
import ads.agent.UnityAgent;
import ads.agent.VungleAgent;
import ads.agent.YandexAgent;
import ads.banner.AdmobBannerAd;
import ads.banner.AdxBannerAd;
import ads.banner.BigoBannerAd;
import ads.banner.InMobiBannerAd;
import ads.banner.PangleBannerAd;
import ads.banner.UnityBannerAd;
import ads.banner.VungleBannerAd;
import ads.banner.YandexBannerAd;
import app.ads.AdCache;
import app.config.RemoteConfigManager;
import app.util.DeviceInfo;
import app.util.Logger;
import co.mellevel.lib.block_test.BlockTestManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个 Activity 可以有多个 Container 显示 Ad ，但是必须是不同种类的 Ad Provider
 */
public class BannerAdAgent implements LifecycleObserver {

    private static final String TAG = "BannerAdAgent";
    private final AppCompatActivity activity;
    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BannerAdWrapper> adWrappers = new ArrayList<>();
    /**
     * Holds the placement of the most recently constructed agent and is shared by all instances.
     * canReplaceViews is static and has no other way to learn the placement, so it reads this
     * value. It is overwritten before the empty-placement check in addBannerAds.
     */
    private static String currentPlacement = "";
    // 每个 placement 下已添加的广告 id
    private static final Map<String, List<String>> adIdsByPlacement = new HashMap<>();
    /**
     * Holds one root view id per provider type. showBannerAd stamps each provider's view with its
     * id, and canReplaceViews looks up each id in the container to find the banners already shown
     * there.
     */
    private static final int[] bannerRootViewIds = new int[]{R.id.admobBannerRootView, R.id.adxBannerRootView,
            R.id.pangleBannerRootView, R.id.bigoBannerRootView, R.id.unityBannerRootView,
            R.id.inmobiBannerRootView,R.id.yandexBannerRootView,R.id.vungleBannerRootView};

    /**
     * Supplies the placement id, filters which entry types may load, and decides through onAdEvent
     * whether a loaded ad is displayed.
     */
    private AdCallback adListener;

    public BannerAdAgent(AppCompatActivity activity, AdCallback listener) {
        this(activity, listener, 0, 0);
    }

    /**
     * Loading starts inside the constructor, so the listener must already answer getPlacementId
     * and isPlacementEnabled. Width and height are stored per placement as given; the two-argument
     * constructor passes 0 for both.
     */
    public BannerAdAgent(AppCompatActivity activity, AdCallback listener, int width, int height) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.adListener = listener;
        addBannerAds(width, height);
    }

    /**
     * Reads the placement's entry array. For each eligible entry it either hands over a ready
     * preloaded ad or creates a new one, then wraps it, registers the wrapper for lifecycle events
     * and starts loading. An entry produces nothing when it is not an object, is below the
     * show-count threshold, has no id, has a disallowed or unknown type, or names a disabled
     * provider.
     */
    private void addBannerAds(int width, int height) {
        // While block type 5 is active the agent stays empty: it has no wrappers and no lifecycle
        // observers, and currentPlacement is left unchanged.
        if (BlockTestManager.isTypeBlocked(5)) {
            Logger.debug("TAG-BlockTestManager", "AD function blocked! BannerAdAgent SKIP...");
            return;
        }
        if (adListener == null) return;
        String placement = adListener.getPlacementId();
        currentPlacement = placement;
        Logger.debug(TAG, "addBannerAds placement = %s", placement);
        if (TextUtils.isEmpty(placement)) return;

        // The custom size is saved per placement before any ad is created, so provider ads built
        // below can read it.
        AdCache.setCustomWidth(activity, placement, width);
        AdCache.setCustomHeight(activity, placement, height);
        // The online config takes precedence. Only when it is absent is a bundled config used, and
        // its key depends on DeviceInfo.isHmsService.
        JSONObject json = RemoteConfigManager.getInstance().getOnlineJson("banner_all_config", false);
        if (json == null) {
            if (DeviceInfo.isHmsService(activity)) {
                json = RemoteConfigManager.getInstance().getOfflineJson("hms_banner_all_config");
            } else {
                json = RemoteConfigManager.getInstance().getOfflineJson("banner_all_config");
            }
        }
        Logger.debug(TAG, "banner_all_config" + ":" + json);
        if (json != null) {
            // A placement with no key in the config ends the method without loading anything.
            JSONArray adIdArray = json.optJSONArray(placement);
            if (adIdArray == null) return;
            int showTimes = AdCache.getShowTimes(appContext);
            for (int i = 0; i < adIdArray.length(); i++) {
                BaseAd ad = null;
                JSONObject placeJson = adIdArray.optJSONObject(i);
                if (placeJson == null) {
                    continue;
                }
                // A missing threshold reads as 0. With showTimes 2 and a threshold of 3, the entry
                // is skipped until the count reaches 3.
                int enableAfterTimes = placeJson.optInt("enable_after_show_times");
                if (showTimes < enableAfterTimes) {
                    continue;
                }
                String adId = placeJson.optString("id");
                if (TextUtils.isEmpty(adId)) continue;
                adId = adId.trim();
                String adType = placeJson.optString("type");
                if (!TextUtils.isEmpty(adType)) {
                    adType = adType.trim();
                }

                if (!isAllowedType(adType)) {
                    continue;
                }

                boolean preload = placeJson.optBoolean("preload", false);
                // Priority defaults to the entry's index, so config order acts as priority: a
                // third entry with no priority gets 2. canReplaceViews treats a larger number as a
                // lower priority.
                int priority = placeJson.optInt("priority", i);

                // The preloaded instance is removed from the shared map, so no other placement can
                // take the same object.
                if (preload) {
                    ad = AdConfigManager.adInstances.remove(adId);
                }
                // A ready preloaded ad goes straight to the callback with this entry's priority,
                // and clicks or leaving the app are reported through onAdShown. Setting ad to null
                // afterwards makes the block below also create and load a fresh ad for the same
                // entry. A preloaded ad that is not ready stays in ad and is wrapped and loaded
                // like a new one.
                if (preload && ad != null && ad.isReadyToShow()) {
                    Logger.info(TAG, "display preload BannerAd : " + adType);
                    ad.setPlacementName(adListener.getPlacementId());
                    adListener.onAdEvent(ad, priority);
                    BaseAd showingAd = ad;
                    ad.setListener(new AdListenerAdapter() {
                        @Override
                        public void onAdClicked() {
                            super.onAdClicked();
                            adListener.onAdShown(showingAd);
                        }

                        @Override
                        public void onLeftApplication() {
                            super.onLeftApplication();
                            adListener.onAdShown(showingAd);
                        }
                    });
                    ad = null;
                }

                // Type names match without regard to case, and each branch also needs its provider
                // to be enabled or installed. Any other combination leaves ad null, and the entry
                // is skipped.
                if (ad == null) {
                    String adIdName = placeJson.optString("desc");
                    boolean bigType = placeJson.optBoolean("big_type", false);
                    if (AdmobAgent.isEnabled() && "banner_admob".equalsIgnoreCase(adType)) {
                        ad = createAdmobAd(adId, placement, adIdName, bigType);
                    } else if (AdmobAgent.isEnabled() && "banner_adx".equalsIgnoreCase(adType)) {
                        ad = createAdxAd(adId, placement, adIdName, bigType);
                    } else if (PangleAgent.isEnabled() && "banner_pangle".equalsIgnoreCase(adType)) {
                        ad = createPangleAd(adId, placement, adIdName, bigType);
                    } else if (BigoAgent.isEnabled() && "banner_bigo".equalsIgnoreCase(adType)) {
                        ad = createBigoAd(adId, placement, adIdName, bigType);
                    } else if (UnityAgent.isInstalled() && "banner_unity".equalsIgnoreCase(adType)) {
                        ad = createUnityAd(adId, placement, adIdName, bigType);
                    } else if (InMobiAgent.isEnabled() && "banner_inmobi".equalsIgnoreCase(adType)) {
                        ad = createInmobiAd(adId, placement, adIdName, bigType);
                    } else if (YandexAgent.isEnabled() && "banner_yandex".equalsIgnoreCase(adType)) {
                        ad = createYandexAd(adId, placement, adIdName);
                    } else if (VungleAgent.isInstalled() && "banner_vungle".equalsIgnoreCase(adType)) {
                        ad = createVungleAd(adId, placement, adIdName);
                    }
                }

                if (ad != null) {
                    ad.setActivity(activity);
                    // A missing price becomes the string "0".
                    String price = placeJson.optString("price", "0");
                    ad.setDefaultPrice(price);
                    BannerAdWrapper wrapper = new BannerAdWrapper();
                    wrapper.ad = ad;
                    // This reads the same key with the same index default as priority above, so
                    // the two values agree.
                    wrapper.priority = placeJson.optInt("priority", i);
                    // The int from optInt is widened to a long. A missing key gives 0, and
                    // loadListener then shows the ad at once, because only positive delays are
                    // posted.
                    long showMillis = placeJson.optInt("delay_show_millis");
                    wrapper.delayShowMillis = showMillis;
                    int loadMillis = placeJson.optInt("delay_load_millis");
                    if (activity != null) {
                        activity.getLifecycle().addObserver(wrapper);
                    }
                    adWrappers.add(wrapper);
                    Logger.debug(TAG, "placement: %s, adList:  %s", placement, adWrappers.toString());
                    // Loading starts only after the wrapper is both observed and listed, so a
                    // later destroy event can still reach it.
                    wrapper.load(loadMillis);

                    // add to map
                    List<String> adIds = adIdsByPlacement.get(placement);
                    if (adIds == null) {
                        adIds = new ArrayList<>();
                    }
                    adIds.add(ad.getAdId());
                    adIdsByPlacement.put(placement, adIds);
                }
            }
        }
    }

    /**
     * Decides whether a banner with newPriority may take over the container, and removes each
     * tagged provider view it outranks. A tagged view is removed when its ad id is not listed for
     * currentPlacement or its priority number is larger than newPriority; otherwise the method
     * returns false at once. Example: a view tagged 1 is removed for newPriority 0. A view tagged
     * 0 stays against newPriority 1 or 0, and the result is false. Untagged children and ids that
     * are not found are ignored, and a null container returns false.
     */
    private static boolean canReplaceViews(FrameLayout parent, int newPriority) {
        if (null == parent) {
            return false;
        }
        if (currentPlacement == null) {
            currentPlacement = "";
        }
        // When no ids are recorded for the placement, every tagged view counts as not shown and
        // can be removed.
        List<String> adIds = adIdsByPlacement.get(currentPlacement);
        if (adIds == null) {
            adIds = new ArrayList<>();
        }
        for (int i = 0; i < bannerRootViewIds.length; i++) {
            View childView = parent.findViewById(bannerRootViewIds[i]);
            if (childView != null) {
                Object tag = childView.getTag();
                if (tag instanceof SparseArray) {
                    SparseArray<Object> tagMap = (SparseArray<Object>) tag;
                    // Keys 3 and 2 are the ones tagView writes: 3 holds the ad id and 2 holds the
                    // priority.
                    Object tagAdId = tagMap.get(3);
                    Object tagPriority = tagMap.get(2);
                    boolean isAdIdNotShown = tagAdId instanceof String && !adIds.contains((String) tagAdId);
                    boolean isLowPriority = tagPriority instanceof Integer && (int) tagPriority > newPriority;
                    Logger.warn(TAG, "%s , tagAdId: %s, isAdIdNotInList =  %s , tagPriority: %s, newPriority: %s, isLowPriority = %s",
                            i, tagAdId, isAdIdNotShown, tagPriority, newPriority, isLowPriority);
                    if (isAdIdNotShown || isLowPriority) {
                        parent.removeView(childView);
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Each create method checks its provider again, logging an error and returning null when it is
     * off. Otherwise it copies the placement into both the placement name and the source tag. This
     * method is the only one that builds its ad with the activity rather than the application
     * context.
     */
    private AdmobBannerAd createAdmobAd(String adId, String placement, String adIdName, boolean bigType) {
        if (!AdmobAgent.isEnabled()) {
            Logger.error(TAG, "‼️ Admob SDK in not enable");
            return null;
        }

        AdmobBannerAd ad = new AdmobBannerAd(activity, adId);
        ad.setWide(bigType);
        ad.setPlacementName(placement);
        ad.setSourceTag(placement);
        ad.setAdIdDescription(adIdName);

        return ad;
    }

    private AdxBannerAd createAdxAd(String adId, String placement, String adIdName, boolean bigType) {
        if (!AdmobAgent.isEnabled()) {
            Logger.error(TAG, "‼️ Admob SDK in not enable");
            return null;
        }

        AdxBannerAd ad = new AdxBannerAd(appContext, adId);
        ad.setWide(bigType);
        ad.setPlacementName(placement);
        ad.setSourceTag(placement);
        ad.setAdIdDescription(adIdName);

        return ad;
    }

    private PangleBannerAd createPangleAd(String adId, String placement, String adIdName, boolean bigType) {
        if (!PangleAgent.isEnabled()) {
            Logger.error(TAG, "‼️ Pangle SDK in not enable");
            return null;
        }

        PangleBannerAd ad = new PangleBannerAd(appContext, adId);
        ad.setWide(bigType);
        ad.setPlacementName(placement);
        ad.setSourceTag(placement);
        ad.setAdIdDescription(adIdName);

        return ad;
    }

    private BigoBannerAd createBigoAd(String adId, String placement, String adIdName, boolean bigType) {
        if (!BigoAgent.isEnabled()) {
            Logger.error(TAG, "‼️ Bigo SDK in not enable");
            return null;
        }

        BigoBannerAd ad = new BigoBannerAd(appContext, adId);
        ad.setWide(bigType);
        ad.setPlacementName(placement);
        ad.setSourceTag(placement);
        ad.setAdIdDescription(adIdName);

        return ad;
    }

    private UnityBannerAd createUnityAd(String adId, String placement, String adIdName, boolean bigType) {
        if (!UnityAgent.isInstalled()) {
            Logger.error(TAG, "‼️Unity SDK in not enable");
            return null;
        }

        UnityBannerAd ad = new UnityBannerAd(appContext, adId);
        // This type takes big_type through setLargeSize rather than setWide.
        ad.setLargeSize(bigType);
        ad.setPlacementName(placement);
        ad.setSourceTag(placement);
        ad.setAdIdDescription(adIdName);

        return ad;
    }

    private InMobiBannerAd createInmobiAd(String adId, String placement, String adIdName, boolean bigType) {
        if (!InMobiAgent.isEnabled()) {
            Logger.error(TAG, "‼️InMobi SDK in not enable");
            return null;
        }

        InMobiBannerAd ad = new InMobiBannerAd(appContext, adId);
        ad.setWide(bigType);
        ad.setPlacementName(placement);
        ad.setSourceTag(placement);
        ad.setAdIdDescription(adIdName);

        return ad;
    }
    /**
     * No size flag is applied here, so big_type has no effect for this type, nor for the next one.
     */
    private YandexBannerAd createYandexAd(String adId, String placement, String adIdName) {
        if (!YandexAgent.isEnabled()) {
            Logger.error(TAG, "‼️Yandex SDK in not enable");
            return null;
        }

        YandexBannerAd ad = new YandexBannerAd(appContext, adId);
        ad.setPlacementName(placement);
        ad.setSourceTag(placement);
        ad.setAdIdDescription(adIdName);

        return ad;
    }

    private VungleBannerAd createVungleAd(String adId, String placement, String adIdName) {
        if (!VungleAgent.isInstalled()) {
            Logger.error(TAG, "‼️Vungle SDK in not enable");
            return null;
        }

        VungleBannerAd ad = new VungleBannerAd(appContext, adId);
        ad.setPlacementName(placement);
        ad.setSourceTag(placement);
        ad.setAdIdDescription(adIdName);

        return ad;
    }

    /**
     * Without a callback, no entry type is allowed.
     */
    private boolean isAllowedType(String adType) {
        if (adListener != null) {
            return adListener.isPlacementEnabled(adType);
        }
        return false;
    }

    /**
     * Replaces any existing tag on the view with a map that holds the priority under key 2 and the
     * ad id under key 3; canReplaceViews reads these back.
     */
    private static void tagView(View view, String adId, int priority) {
        SparseArray<Object> map = new SparseArray<>();
        map.put(2, priority);
        map.put(3,adId);
        view.setTag(map);
    }

    /**
     * Static so that callers can show an ad in any container; it returns true only when a provider
     * view was attached. If canReplaceViews refuses, the container keeps the views that remain.
     * Otherwise every child is cleared, untagged ones included, before the new view is added at
     * full width and centered.
     */
    public static boolean showBannerAd(BaseAd ad, FrameLayout container, int priority) {
        Logger.debug(TAG, "showBannerAD : %s -- priority : %d", ad.describe(), priority);
        if (!canReplaceViews(container, priority)) {
            return false;
        }
        Logger.debug(TAG, "showBannerAD -- removeAllViews , newShow: %s", ad.describe());
        container.removeAllViews();
        FrameLayout.LayoutParams mBannerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        mBannerParams.gravity = Gravity.CENTER;
        // Each branch follows the same order: fetch the provider view, give it its root id, add
        // it, tag it, then make it visible in the provider's own way. A null view falls through to
        // false.
        if (ad instanceof AdmobBannerAd) {
            AdmobBannerAd admobAd = (AdmobBannerAd) ad;
            View view = admobAd.getView();
            if (view != null) {
                view.setId(R.id.admobBannerRootView);
                container.addView(view, mBannerParams);
                tagView(view, ad.getAdId(), priority);
                // This type needs both showManually and showView after it is attached.
                admobAd.showManually();
                admobAd.showView();
                return true;
            }
        } else if (ad instanceof AdxBannerAd) {
            AdxBannerAd adx = (AdxBannerAd) ad;

            View view = adx.getView();
            if (view != null) {
                view.setId(R.id.adxBannerRootView);
                container.addView(view, mBannerParams);
                tagView(view, ad.getAdId(), priority);
                adx.showView();

                return true;
            }
        } else if (ad instanceof PangleBannerAd) {
            PangleBannerAd pangleAd = (PangleBannerAd) ad;
            View view = pangleAd.getView();
            if (view != null) {
                // A view that still has a parent, for example after being shown in another
                // container, must be detached first, because Android throws IllegalStateException
                // when a view that already has a parent is added.
                ViewParent parent = view.getParent();
                if (null != parent) {
                    ViewGroup oldParent = (ViewGroup) parent;
                    oldParent.removeView(view);
                }
                view.setId(R.id.pangleBannerRootView);
                container.addView(view, mBannerParams);
                tagView(view, ad.getAdId(), priority);
                view.setVisibility(View.VISIBLE);
                return true;
            }
        } else if (ad instanceof BigoBannerAd) {
            BigoBannerAd bigoAd = (BigoBannerAd) ad;
            View view = bigoAd.getView();
            if (view != null) {
                view.setId(R.id.bigoBannerRootView);
                container.addView(view, mBannerParams);
                tagView(view, ad.getAdId(), priority);
                bigoAd.showView();
                return true;
            }
        } else if (ad instanceof UnityBannerAd) {
            UnityBannerAd unityBannerAd = (UnityBannerAd) ad;
            View view = unityBannerAd.getBannerView();
            if (view != null) {
                view.setId(R.id.unityBannerRootView);
                container.addView(view, mBannerParams);
                tagView(view, ad.getAdId(), priority);
                view.setVisibility(View.VISIBLE);
                return true;
            }
        } else if (ad instanceof InMobiBannerAd) {
            try {
                InMobiBannerAd InMobiBannerAd = (InMobiBannerAd) ad;
                View view = InMobiBannerAd.getView();
                if (view != null) {
                    // The size is fixed in dp and converted with the ad context's density: wide
                    // gives 300 by 250 dp, otherwise 320 by 50 dp. At density 2.0 that is 600 by
                    // 500 or 640 by 100 pixels. Any exception is reported, and the method falls
                    // through to false.
                    float density = InMobiBannerAd.getAdContext().getResources().getDisplayMetrics().density;
                    FrameLayout.LayoutParams lp = InMobiBannerAd.isWide()
                            ? new FrameLayout.LayoutParams((int) (300 * density), (int) (250 * density))
                            : new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density));
                    lp.gravity = Gravity.CENTER;
                    view.setId(R.id.inmobiBannerRootView);
                    container.addView(view, lp);
                    tagView(view, ad.getAdId(), priority);
                    view.setVisibility(View.VISIBLE);
                    return true;
                }
            } catch (Exception e) {
                DeviceInfo.reportError(e);
            }
        } else if (YandexAgent.isEnabled() && ad instanceof YandexBannerAd) {
            YandexBannerAd unityBannerAd = (YandexBannerAd) ad;
            View view = unityBannerAd.getBannerAdView();
            if (view != null) {
                view.setId(R.id.yandexBannerRootView);
                container.addView(view, mBannerParams);
                tagView(view, ad.getAdId(), priority);
                view.setVisibility(View.VISIBLE);
                return true;
            }
        } else if (VungleAgent.isInstalled() && ad instanceof VungleBannerAd) {
            VungleBannerAd vungleBannerAd = (VungleBannerAd) ad;
            View view = vungleBannerAd.getBannerView();
            if (view != null) {
                view.setId(R.id.vungleBannerRootView);
                container.addView(view, mBannerParams);
                tagView(view, ad.getAdId(), priority);
                view.setVisibility(View.VISIBLE);
                return true;
            }
        }
        // Reached for unknown types, null views or a caught exception; by then the container has
        // already been cleared.
        return false;
    }

    /**
     * Owns the ad from one config entry. load sets loadListener and starts the ad. onAdLoaded
     * calls showAd directly or after delayShowMillis. showAd asks the callback to display the ad
     * and swaps in showListener so that clicks are reported. As a lifecycle observer, it pauses,
     * resumes and destroys the ad.
     */
    private class BannerAdWrapper implements LifecycleObserver {
        private BaseAd ad;
        /**
         * The initial -1 is overwritten by addBannerAds; only values above 0 delay the show.
         */
        private long delayShowMillis = -1;
        /**
         * Passed to onAdEvent; in canReplaceViews the smaller number wins.
         */
        private int priority = 0;
        private final Runnable showRunnable = new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        };

        private final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                load(0);
            }
        };

        /**
         * This listener treats onAdLoaded as the ready-to-show signal, and the show is delayed
         * by delayShowMillis when that value is positive.
         */
        private final AdListenerAdapter loadListener = new AdListenerAdapter() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (delayShowMillis > 0) {
                    mainHandler.postDelayed(showRunnable, delayShowMillis);
                } else {
                    showAd();
                }
            }

            // Errors are only logged; nothing here retries the load.
            @Override
            public void onError() {
                super.onError();
                Logger.debug(TAG, "onError : " + ad.getAdId());
            }
        };
        /**
         * showAd installs this listener in place of loadListener. Both a click and leaving the app
         * are reported as onAdShown.
         */
        private final AdListenerAdapter showListener = new AdListenerAdapter() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (adListener != null) {
                    adListener.onAdShown(ad);
                }
            }

            @Override
            public void onLeftApplication() {
                super.onLeftApplication();
                if (adListener != null) {
                    adListener.onAdShown(ad);
                }
            }
        };

        @Override
        public String toString() {
            return "\nad: " + ad.describe() + ", delayShowMs: " + delayShowMillis + ", priority = " + priority;
        }

        /**
         * Cancels pending show and load posts so they cannot run after destroy. It then clears the
         * listener, destroys the ad through the provider's own method and unregisters the wrapper.
         * It also clears the agent's shared adWrappers list, so the first wrapper to receive this
         * event empties the list for all of them.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {
            mainHandler.removeCallbacks(showRunnable);
            mainHandler.removeCallbacks(loadRunnable);
            if (ad instanceof AdmobBannerAd) {
                ad.setListener(null);
                ((AdmobBannerAd) ad).destroy();
            } else if (ad instanceof AdxBannerAd) {
                ad.setListener(null);
                ((AdxBannerAd) ad).destroy();
            } else if (ad instanceof PangleBannerAd) {
                ad.setListener(null);
                ((PangleBannerAd) ad).destroy();
            } else if (ad instanceof BigoBannerAd) {
                ad.setListener(null);
                ((BigoBannerAd) ad).destroy();
            } else if (ad instanceof UnityBannerAd) {
                ad.setListener(null);
                ((UnityBannerAd) ad).destroyBanner();
            } else if (ad instanceof InMobiBannerAd) {
                ad.setListener(null);
                ((InMobiBannerAd) ad).destroy();
            } else if (YandexAgent.isEnabled() && ad instanceof YandexBannerAd) {
                ad.setListener(null);
                ((YandexBannerAd) ad).destroyBanner();
            } else if (VungleAgent.isInstalled() && ad instanceof VungleBannerAd) {
                ad.setListener(null);
                ((VungleBannerAd) ad).destroyBanner();
            }
            if (activity != null) {
                activity.getLifecycle().removeObserver(this);
            }
            adWrappers.clear();
        }

        /**
         * Only the two types in this chain receive pause and resume; other types get nothing on
         * these events.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onPause() {
            if (ad instanceof AdmobBannerAd) {
                ((AdmobBannerAd) ad).pause();
            } else if (ad instanceof AdxBannerAd) {
                ((AdxBannerAd) ad).pause();
            }
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume() {
            if (ad instanceof AdmobBannerAd) {
                ((AdmobBannerAd) ad).resume();
            } else if (ad instanceof AdxBannerAd) {
                ((AdxBannerAd) ad).resume();
            }
        }

        /**
         * An ad that is already ready skips the listener setup and goes to showAd at once.
         * Otherwise loadListener is set before ensureMainHandler is called, either now or on the
         * main handler after delayMillis.
         */
        private void load(int delayMillis) {
            Logger.debug(TAG, "load(), delayMs = %s , %s , isLoaded = %s", delayMillis, ad.describe(), ad.isReadyToShow());
            if (ad.isReadyToShow()) {
                showAd();
                return;
            }
            ad.setListener(loadListener);
            if (delayMillis > 0) {
                mainHandler.postDelayed(() -> ad.ensureMainHandler(), delayMillis);
            } else {
                ad.ensureMainHandler();
            }
        }


        /**
         * The callback decides from the ad and its priority whether to display it, and a true
         * result calls hasCachedAd on the ad. showListener replaces loadListener whether or not
         * the ad was displayed, so later load callbacks no longer reach this wrapper. Without a
         * callback nothing happens, and loadListener stays set.
         */
        private void showAd() {
            Logger.debug(TAG, "adListener == null : " + (adListener == null));
            if (adListener != null) {
                boolean display = adListener.onAdEvent(ad, priority);
                Logger.info(TAG, "showAd display: " + display);
                if (display) {
                    ad.hasCachedAd();
                }
                ad.setListener(showListener);
            }
        }
    }

}
