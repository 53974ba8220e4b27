/*
 * Shows banner ads in one activity's bottom container. loadAds records a placement and creates a
 * BannerAdAgent, which reports back through the callback methods here. onAdsLoaded walks the
 * returned priority-to-key map and looks each key up in AdCache. For each loaded ad that
 * showBannerAd places, prepareAdView builds a fresh view of the same network, starts its load and
 * stores it in AdCache under the same ad unit id. The flags hasCachedAd, canReload and loading are
 * shared across these callbacks and decide whether another cache-only load starts; onDestroy drops
 * the activity so later view work returns early.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ad.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.util.Logger;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.w.b_2;

import app.core.vpn.proxy.lib.sdk.common.base.module.ad.model.AdInfo;
import app.core.vpn.proxy.lib.sdk.common.base.module.ad.cache.AdCache;
import app.core.vpn.proxy.lib.sdk.common.base.module.state.AppState;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ad.banner.AdmobBanner;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ad.banner.AdxBanner;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ad.banner.BannerAdAgent;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.ad.banner.BannerAdCallback;

import java.util.HashMap;
import java.util.Iterator;

public class ActivityBannerController implements BannerAdCallback, LifecycleObserver {

    /**
     * Set to null by onDestroy; prepareAdView, showBannerAd and clearBannerViews check for that,
     * while loadAds dereferences it directly.
     */
    private AppCompatActivity activity = null;
    /**
     * Null until loadAds runs, which lets showBannerAd size the container on the first show and
     * makes getPlacement fall back to the launch or return names.
     */
    private String placement = null;
    /**
     * Set once any callback delivers a non-empty key map and never cleared, so reloadAd stays
     * inert until then.
     */
    private boolean hasCachedAd = false;
    /**
     * Cleared as soon as a loaded ad is found in a callback, which stops further automatic loads
     * from onAdsLoaded and reloadAd.
     */
    private boolean canReload = true;
    /**
     * Guards against overlapping loads; only a cache-only callback clears it.
     */
    private boolean loading = false;

    public ActivityBannerController(AppCompatActivity activity) {
        this.activity = activity;
        // Registers this controller with the object returned by activity.a(), the same object
        // whose c(this) is called in onDestroy.
        this.activity.a().a(this);
    }

    /**
     * Returns -1 except for "banner_connected_inner", where it is two thirds of the screen width
     * in dp: 1080 px at density 3.0 gives 360 dp, then 240.
     */
    private int getBannerWidth(Context context) {
        int width = -1;
        if (TextUtils.equals("banner_connected_inner", this.placement)) {
            width = (int)((float)((float)context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().density) * 2.0F / 3.0F);
        }

        return width;
    }

    /**
     * Builds a new view for a later show rather than touching the one just shown; ad types other
     * than the two banner classes are ignored.
     */
    private void prepareAdView(AdInfo adInfo) {
        if (activity == null) {
            return;
        }

        if (adInfo instanceof AdmobBanner) {
            AdView madView = new AdView(activity);
            madView.setId(R.id.admobBannerRootView);
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Pixel width over density, truncated: 1080 px at 2.75 gives 392.7, so 392 dp.
            int adaptiveWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
            AdSize adaptiveSize = AdSize.a(activity, adaptiveWidth);
            madView.setAdSize(adaptiveSize);
            AdmobBanner mAdmobBanner = new AdmobBanner(activity, madView, adInfo.getAdUnitId());
            mAdmobBanner.setPlacementName(adInfo.getPlacementName());
            mAdmobBanner.setExtras(adInfo.getExtras());
            mAdmobBanner.load();

            AdCache.getInstance().bannerAds.put(adInfo.getAdUnitId(), mAdmobBanner);
        } else if (adInfo instanceof AdxBanner) {

            b_2 adManagerAdView = new b_2(activity);
            adManagerAdView.setId(R.id.adxBannerRootView);
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            int adaptiveWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
            AdSize adaptiveSize = AdSize.a(activity, adaptiveWidth);
            adManagerAdView.setAdSizes(adaptiveSize);
            AdxBanner mAdxBanner = new AdxBanner(activity, adManagerAdView, adInfo.getAdUnitId());
            mAdxBanner.setPlacementName(adInfo.getPlacementName());
            mAdxBanner.setTargeting(adInfo.getTargeting());
            mAdxBanner.setRequestOptions(adInfo.getRequestOptions());
            mAdxBanner.setExtras(adInfo.getExtras());
            mAdxBanner.load();

            AdCache.getInstance().bannerAds.put(adInfo.getAdUnitId(), mAdxBanner);
        }
    }

    @Override
    public void reloadAd() {
        // Acts only after keys have arrived, before any loaded ad was found, and with no load
        // pending; it asks the agent for cached ads only.
        if (hasCachedAd && canReload && !loading) {
            Logger.debug("ad-admobBanner", "to ----- reload");

            loading = true;
            canReload = true;
            loadAds(placement, true);
        }
    }

    @Override
    public void onAdsLoaded(HashMap<Integer, String> adKeys, boolean onlyReadCache) {
        if (adKeys != null && adKeys.size() > 0) {
            hasCachedAd = true;
        }
        // A cache-only pass ends the outstanding load, so loading is cleared; a full pass leaves
        // the flag as it was.
        if (onlyReadCache) {
            loading = false;
        }
        try {
            if(adKeys != null) {
                // HashMap order is not sorted by priority, so several ads may be placed and
                // replaced in turn; the tag check in showBannerAd decides which one remains.
                Iterator iterator = adKeys.keySet().iterator();
                Integer priority;
                while(iterator.hasNext()) {
                    priority =  (Integer)iterator.next();
                    String adKey = adKeys.get(priority);
                    Logger.debug("ad-admobBanner", priority + " ---- " + adKey);
                    AdInfo adInfo = AdCache.getInstance().getAd(adKey);
                    if (adInfo != null && adInfo.isLoaded()) {
                        if (canReload) {
                            canReload = false;
                        }
                        Logger.debug("ad-admobBanner", "isload");
                        // The ad is marked shown and a replacement view prepared only if it was
                        // actually added to the container.
                        if (showBannerAd(adInfo, priority)) {
                            adInfo.markShown();
                            prepareAdView(adInfo);
                        }
                    }
                }
            }

            // When a full pass found no loaded ad, one cache-only load is started; loading stays
            // true until a cache-only callback clears it.
            if (canReload && !onlyReadCache && !loading) {
                loading = true;
                Logger.debug("ad-admobBanner", "instant banner ad");
                loadAds(placement, true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean shouldShowAd(String adKey) {
        return true;
    }

    @Override
    public void onAdDismissed(AdInfo adInfo) {

    }

    @Override
    public boolean showBannerAd(AdInfo adInfo, int priority) {
        if (adInfo != null) {
            Logger.debug("ad-admobBanner", "showBannerAD : " + adInfo.getAdUnitId() + " -- priority : " + priority);
        }
        if (activity == null) {
            return false;
        }

        FrameLayout bannerContainer = ((FrameLayout) activity.findViewById(R.id.layout_bottom_container));
        ViewGroup.LayoutParams bannerContainerParam = bannerContainer.getLayoutParams();
        // Reserves an adaptive-banner height only when the container has no fixed height and no
        // placement has been set yet.
        if (bannerContainerParam.height <= 0 && placement == null) {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            int adaptiveWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
            bannerContainerParam.height = AdSize.a(activity, adaptiveWidth).c(activity);
            bannerContainer.setLayoutParams(bannerContainerParam);
        }

        // A smaller priority value wins: an existing banner is only replaced by one with a lower value.
        View currentAdView = bannerContainer.findViewById(R.id.admobBannerRootView);
        if (currentAdView != null) {
            Object tag = currentAdView.getTag();
            if (tag instanceof Integer && (Integer) tag > priority) {
                Logger.debug("ad-admobBanner", "replace for priority");
                bannerContainer.removeView(currentAdView);
            } else {
                Logger.debug("ad-admobBanner", "priority is block， return");
                return false;
            }
        }

        // Same rule for the ad-manager view; a view whose tag is not an Integer blocks every new
        // banner.
        currentAdView = bannerContainer.findViewById(R.id.adxBannerRootView);
        if (currentAdView != null) {
            Object tag = currentAdView.getTag();
            if (tag instanceof Integer && (Integer) tag > priority) {
                Logger.debug("ad-admobBanner", "replace for priority");
                bannerContainer.removeView(currentAdView);
            } else {
                Logger.debug("ad-admobBanner", "priority is block， return");
                return false;
            }
        }
        if (adInfo instanceof AdmobBanner) {
            AdmobBanner adData = (AdmobBanner) adInfo;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            View adView = adData.getAdView();
            bannerContainer.addView(adView, params);
            // The priority tag is what the next call compares against.
            adView.setTag(priority);
            return true;

        } else if (adInfo instanceof AdxBanner) {
            AdxBanner adData = (AdxBanner) adInfo;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            View adView = adData.getAdView();
            bannerContainer.addView(adView, params);
            adView.setTag(priority);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getPlacement() {
        // An explicit placement wins; otherwise the name depends on whether the app is still
        // launching.
        if (!TextUtils.isEmpty(placement)) {
            return placement;
        }

        if (AppState.getInstance().isLaunching()) {
            return "banner_launch";
        } else {
            return "banner_return";
        }
    }

    /**
     * Starts a full load, so onAdsLoaded may follow up with a cache-only one.
     */
    public void requestAd(String place) {
        loadAds(place, false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        if (activity != null){
            activity.a().c(this);
            activity = null;
        }
    }

    /**
     * Saves the placement before creating the agent so getPlacement and getBannerWidth see it;
     * each call creates a new agent and needs a live activity.
     */
    public void loadAds(String place, boolean onlyCached) {
        placement = place;
        if (TextUtils.equals("banner_connected_inner", placement)) {
            new BannerAdAgent(activity, this, true, true, getBannerWidth(activity.getApplicationContext()), onlyCached);
        } else {
            new BannerAdAgent(activity, this, onlyCached);
        }
    }

    /**
     * Removes every child of the container, banners of both networks included, without touching
     * AdCache or the flags.
     */
    public void clearBannerViews() {
        if (activity == null) {
            return;
        }
        FrameLayout bannerContainer = ((FrameLayout) activity.findViewById(R.id.layout_bottom_container));
        if (bannerContainer != null){
            bannerContainer.removeAllViews();
        }
    }
}
