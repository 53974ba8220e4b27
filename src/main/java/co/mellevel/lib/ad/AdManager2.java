/*
 * Drives ad loading from the shared tables held in AdConfigManager. Static methods refresh those
 * tables, bind the current activity to every ad instance, and tear everything down. An instance
 * built through Builder carries one page key (the placement field), a content key, and optional id
 * or page filters. preloadAds reads that page's LoadConfig, walks its placement groups, and hands
 * each ad to scheduleAd with a delay derived from its position; scheduleAd filters the ad and then
 * starts, schedules or leaves its loading. getRelatedAds supplies the ads ordered ahead of a given
 * ad, and the loading flag keeps destroyAll from clearing the tables during a refresh.
 */
package co.mellevel.lib.ad;

import ad.AdPlacement;
import ad.BaseAd;
import app.ad.open.AdmobOpenAd;
import openad.OpenAdBase;
import app.ad2.AdmobNativeAd;
import app.ad2.NativeHomeAd;
import app.util.Logger;
import model.LoadConfig;
import model.PlacementGroup;
import model.PlacementItem;

import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.stat.executor.SingleExecutor;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class AdManager2 {
    private final Context context;
    /**
     * When true, scheduleAd restarts an ad whatever its current state and lets delayed auto-loads
     * run; Builder defaults it to false.
     */
    private final boolean forceLoad;
    /**
     * Lets an already ready or loading ad be restarted when its isCountryChanged reports true;
     * Builder defaults it to true.
     */
    private final boolean reloadEnabled;
    /**
     * Format-platform filter for scheduleAd: when non-empty, only matching ads are scheduled and
     * blockedIds is ignored; null or empty means no allow filter.
     */
    private final List allowedIds;
    /**
     * Consulted only when allowedIds is null or empty; ads whose format platform matches an entry
     * are skipped.
     */
    private final List blockedIds;
    /**
     * Page filter for preloadAds, compared against placement group names; when non-empty it takes
     * priority over blockedPages.
     */
    private final List allowedPages;
    private final List blockedPages;
    /**
     * Key into AdConfigManager.timingConfigs, the page passed to getRelatedAds, and the source tag
     * stamped onto each scheduled ad.
     */
    private final String placement;
    /**
     * Passed to each ad as its VPN country and to canShow when checking related ads.
     */
    private final String contentKey;

    /**
     * True only while refreshPlacementConfig runs inside refreshAds; destroyAll returns early
     * while it is set. Volatile so a reader on another thread sees the change.
     */
    private static volatile boolean loading = false;

    /**
     * Forces a full refresh of the placement config through the same path as refreshAds.
     */
    public static synchronized void loadAds(Activity activity) {
        refreshAds(activity, true);
    }

    /**
     * Synchronized on the class, so two refreshes never overlap. The config refresh runs on the
     * caller's thread, and only the activity binding and cache cleanup are posted to the UI
     * thread.
     */
    public static synchronized void refreshAds(Activity activity, boolean forceRefresh) {
        // When BlockTestManager reports type 5 blocked, the whole refresh is skipped and loading
        // is never set.
        if (BlockTestManager.isTypeBlocked(5)) {
            Logger.debug("TAG-BlockTestManager", "AD function blocked! SKIP...");
            return;
        }
        loading = true;
        Context ctx = activity.getApplicationContext();

        Map inst = AdConfigManager.adInstances;
        final boolean empty = inst.isEmpty();

        AdConfigManager.getInstance(ctx).refreshPlacementConfig(ctx, forceRefresh);
        loading = false;
        final boolean changed = empty && !inst.isEmpty();

        // Runs after the refresh returns: gives every non-null ad the current activity and notes
        // whether any of them is a NativeHomeAd.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean hasNativeAd = false;
                for (BaseAd value : ((Collection<BaseAd>)AdConfigManager.adInstances.values())) {
                    if (value instanceof NativeHomeAd) {
                        hasNativeAd = true;
                    }
                    if (value != null) {
                        value.setActivity(activity);
                    }
                }

                // With no NativeHomeAd present, the pic directory under the app cache is removed
                // on SingleExecutor's thread, keeping the file I/O off the UI thread.
                if (!hasNativeAd) {
                    String path = ctx.getCacheDir().getPath() + "/pic/";
                    // delete cached pictures if no native ad found
                    File dir = new File(path);
                    if (dir.exists()) {
                        SingleExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                deleteFile(dir);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory. Any Throwable, including one from a null listFiles result, ends the
     * walk silently, and failed deletes are not reported.
     */
    private static void deleteRecursively(File root) {
        try {
            if (root.isDirectory()) {
                File[] children = root.listFiles();
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
            root.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets the three ad kinds handled here, each with its own reset method; any other BaseAd is
     * left untouched. The checks run in this order, so a type matching more than one branch gets
     * only the first reset.
     */
    private static void destroyAd(BaseAd ad) {
        if (ad instanceof AdmobNativeAd) {
            ((AdmobNativeAd) ad).resetAd();
        } else if (ad instanceof AdmobOpenAd) {
            ((AdmobOpenAd) ad).reset();
        } else if (ad instanceof OpenAdBase) {
            ((OpenAdBase) ad).resetOpenAd();
        }
    }

    /**
     * Returns the ads configured to come before source in the page's placement group for source's
     * placement name. The list is empty when the ad id, placement or page is empty, or when the
     * timing config or matching group is missing. Keys with no instance in adInstances are left
     * out.
     */
    public static List getRelatedAds(String page, BaseAd source) {
        List ret = new ArrayList();
        String currentId = source.getAdId();
        String placement = source.getPlacementName();
        if (TextUtils.isEmpty(currentId) ||
                TextUtils.isEmpty(placement) || TextUtils.isEmpty(page)) {
            return ret;
        }
        if (!AdConfigManager.timingConfigs.containsKey(page)) {
            return ret;
        }
        Object conf = AdConfigManager.timingConfigs.get(page);
        // A value that is present but is not a LoadConfig is treated the same as a missing one.
        if (!(conf instanceof LoadConfig)) {
            return ret;
        }

        LoadConfig val = (LoadConfig) conf;
        if (val.placementGroups == null || val.placementGroups.size() <= 0) {
            return ret;
        }
        PlacementGroup matched = null;
        // The first group whose name equals the placement wins; any later group with the same name
        // is ignored.
        for (Object entry : val.placementGroups) {
            PlacementGroup groupConfig = (PlacementGroup) entry;
            if (TextUtils.equals(groupConfig.name, placement)) {
                matched = groupConfig;
                break;
            }
        }
        if (matched == null) {
            return ret;
        }

        // Serial mode looks only inside the subgroup holding currentId and collects entries up to
        // that ad. Example: subgroup [a, b, c] with current b yields [a]. If no subgroup contains
        // currentId, the result is empty.
        if (matched.serialInGroup) {
            int index = -1;
            for (int i = 0; i < matched.groups.size(); i++) {
                List subGroup = (List) matched.groups.get(i);
                if (subGroup.contains(currentId)) {
                    index = i;
                    break;
                }
            }
            if (index >= 0) {
                List subGroup = (List) matched.groups.get(index);
                for (int j = 0; j < subGroup.size(); j++) {
                    String key = (String) subGroup.get(j);
                    BaseAd ad = (BaseAd) AdConfigManager.adInstances.get(key);
                    if (ad != null) {
                        // The stop test compares the instance's own getAdId with currentId, not
                        // the list key.
                        if (TextUtils.equals(currentId, ad.getAdId())) {
                            break;
                        } else {
                            ret.add(ad);
                        }
                    }
                }
            }
        } else {
            // Non-serial mode collects every ad from the subgroups before the one containing
            // currentId, taking whole subgroups at a time. Example: groups [[a], [b, c], [d]] with
            // current c yields [a]. If currentId is in no subgroup, every listed ad is returned.
            for (int j = 0; j < matched.groups.size(); ) {
                List subGroup = (List) matched.groups.get(j);
                if (subGroup.contains(currentId)) {
                    break;
                }
                for (int i = 0; i < subGroup.size(); i++) {
                    String k = (String) subGroup.get(i);
                    BaseAd e = (BaseAd) AdConfigManager.adInstances.get(k);
                    if (e != null) {
                        ret.add(e);
                    }
                }

                j++;
            }
        }

        return ret;
    }

    /**
     * Gathers the ads of each placement named in keys whose isCapReached returns true, skipping
     * unknown keys and slots without an ad. Each ad is stamped with its key as its placement name.
     * An ad listed under several keys is added once per key and ends up with the last key's name.
     */
    public static List getAdsForKeys(String... keys) {
        List ads = new ArrayList();
        for (String k : keys) {
            if (!AdConfigManager.placementConfigs.containsKey(k)) {
                continue;
            }
            AdPlacement val = (AdPlacement) AdConfigManager.placementConfigs.get(k);
            if (!val.isCapReached()) {
                continue;
            }
            List<PlacementItem> adSlots = val.getAds();
            for (PlacementItem slot : adSlots) {
                if (slot.ad == null) {
                    continue;
                }
                slot.ad.setPlacementName(k);
                ads.add(slot.ad);
            }
        }
        return ads;
    }

    /**
     * Decides whether and how targetAd starts loading. delayMillis comes from the ad's position as
     * worked out in preloadAds, and needCheckRelated is the inverse of serialContinuePull.
     */
    private void scheduleAd(BaseAd targetAd, long delayMillis, boolean needCheckRelated) {
        boolean needAd = false;
        // Id filter: a non-empty allow list admits only matching format platforms; failing that, a
        // non-empty block list admits everything except matches; with neither list, every ad
        // passes.
        if (allowedIds != null && !allowedIds.isEmpty()) {
            for (Object allowedId : allowedIds) {
                String grp = (String) allowedId;
                if (TextUtils.equals(targetAd.getFormatPlatform(), grp)) {
                    needAd = true;
                    break;
                }
            }
        } else if (blockedIds != null && !blockedIds.isEmpty()) {
            needAd = true;
            for (Object blockedId : blockedIds) {
                String s = (String) blockedId;
                if (TextUtils.equals(targetAd.getFormatPlatform(), s)) {
                    needAd = false;
                    break;
                }
            }
        } else {
            needAd = true;
        }

        if (!needAd) {
            return;
        }
        // Full-screen ads are never scheduled from here.
        if (targetAd.isFullScreen()) {
            return;
        }

        boolean missRelatedFullScreen = false;
        // If any ad ordered ahead of this one can already show for contentKey, this ad is left
        // alone, so later entries wait while an earlier one is usable.
        if (needCheckRelated) {
            List related = getRelatedAds(placement, targetAd);
            for (Object ad : related) {
                if (((BaseAd) ad).canShow(contentKey)) {
                    missRelatedFullScreen = true;
                    break;
                }
            }
        }
        if (missRelatedFullScreen) {
            return;
        }

        // Delayed entries let the ad schedule its own load. allowed is true with forceLoad,
        // otherwise the country-change result when reloadEnabled, otherwise false. Example: with
        // reloadEnabled true, forceLoad false and an unchanged country, allowed is false.
        if (delayMillis > 0) {
            targetAd.setSourceTag(placement);
            boolean allowed = false;
            if (forceLoad) {
                allowed = true;
            } else if (reloadEnabled) {
                allowed = targetAd.isCountryChanged();
            }
            targetAd.scheduleAutoLoad(allowed, delayMillis, needCheckRelated);
        } else if (forceLoad || (targetAd.isLoadingAd() && targetAd.isDelayElapsed())) {
            targetAd.setSourceTag(placement);
            targetAd.initMainHandler();
        } else if (targetAd.isReadyToShow() || targetAd.isLoadingAd()) {
            // on country change
            if (reloadEnabled && targetAd.isCountryChanged()) {
                targetAd.setSourceTag(placement);
                targetAd.initMainHandler();
            }
        } else {
            // preload not started
            targetAd.setSourceTag(placement);
            targetAd.ensureMainHandler();
        }
    }

    /**
     * Resets every ad and empties adInstances and placementConfigs, while timingConfigs is kept.
     * It does nothing off the main thread, while a refresh has loading set, or when there are no
     * instances, so placementConfigs also survives in that last case.
     */
    public static void destroyAll() {
        if (loading || Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        Map maps = AdConfigManager.adInstances;
        if (maps.isEmpty()) {
            return;
        }
        for (Object o : maps.values()) {
            BaseAd ad = (BaseAd) o;
            if (ad != null) {
                destroyAd(ad);
            }
        }
        AdConfigManager.adInstances.clear();
        AdConfigManager.placementConfigs.clear();
    }

    /**
     * Schedules every ad for this manager's page according to its LoadConfig. With no placement
     * configs yet, it first refreshes synchronously when the context is an Activity, and returns
     * early otherwise.
     */
    public void preloadAds() {
        if (AdConfigManager.placementConfigs.isEmpty()) {
            if (!(context instanceof Activity)) {
                return;
            }
            refreshAds((Activity) context, false);
        }

        // If the refresh produced no LoadConfig for this page, nothing is scheduled.
        Object v = AdConfigManager.timingConfigs.get(placement);
        if (!(v instanceof LoadConfig)) {
            return;
        }
        LoadConfig matched = (LoadConfig) v;

        if (matched.placementGroups == null) {
            return;
        }
        // The label lets a blocked page name skip the whole group from inside the inner loop.
        entryLoop:
        for (Object o : matched.placementGroups) {
            PlacementGroup second = (PlacementGroup) o;
            if (second.groups == null) {
                continue;
            }
            AdPlacement placementConfig = (AdPlacement) AdConfigManager.placementConfigs.get(second.name);
            if (placementConfig == null) {
                continue;
            }
            // Groups whose placement config reports isCapReached false are skipped, as in
            // getAdsForKeys.
            if (!placementConfig.isCapReached()) {
                continue;
            }
            boolean need = false;
            // Page filter on the group name, using the same allow-then-block order that scheduleAd
            // uses for ids.
            if (allowedPages != null && !allowedPages.isEmpty()) {
                for (Object page : allowedPages) {
                    String pg = (String) page;
                    if (TextUtils.equals(second.name, pg)) {
                        need = true;
                        break;
                    }
                }
                if (!need) {
                    continue;
                }
            } else if (blockedPages != null && !blockedPages.isEmpty()) {
                for (Object blockedPage : blockedPages) {
                    String pg = (String) blockedPage;
                    if (TextUtils.equals(second.name, pg)) {
                        continue entryLoop;
                    }
                }
            }

            // Serial groups stagger ads by their position inside each subgroup, with serialTimeout
            // in seconds. Example: with a timeout of 3 and subgroup [a, b, c], the delays are 0,
            // 3000 and 6000 ms, and each subgroup restarts at 0.
            if (second.serialInGroup) {
                for (int i = 0; i < second.groups.size(); i++) {
                    List adGroup = (List) second.groups.get(i);

                    for (int j = 0; j < adGroup.size(); j++) {
                        long delay = (long) (j * matched.serialTimeout);

                        String k = (String) adGroup.get(j);
                        BaseAd targetAd = (BaseAd) AdConfigManager.adInstances.get(k);
                        if (targetAd == null) {
                            continue;
                        }
                        // Placement name and country are set before scheduleAd because
                        // getRelatedAds reads the placement name.
                        targetAd.setPlacementName(second.name);
                        targetAd.setVpnCountry(contentKey);
                        scheduleAd(targetAd, delay * 1000L, !matched.serialContinuePull);
                    }
                }
            } else {
                // Here every ad in a subgroup shares that subgroup's delay. Example: with
                // serialTimeout 3 and groups [[a, b], [c]], a and b get 0 ms and c gets 3000 ms.
                for (int groupsPos = 0; groupsPos < second.groups.size(); groupsPos++) {
                    List adGroup = (List) second.groups.get(groupsPos);
                    long delaySeconds = groupsPos * matched.serialTimeout;
                    for (int j = 0; j < adGroup.size(); j++) {
                        String k = (String) adGroup.get(j);
                        BaseAd targetAd = (BaseAd) AdConfigManager.adInstances.get(k);
                        if (targetAd == null) {
                            continue;
                        }
                        targetAd.setPlacementName(second.name);
                        targetAd.setVpnCountry(contentKey);
                        scheduleAd(targetAd, delaySeconds * 1000L, !matched.serialContinuePull);
                    }
                }
            }
        }

    }

    /**
     * Copies each Builder value into a final field, so later setter calls on the same Builder do
     * not change a manager that is already built.
     */
    private AdManager2(Builder params) {
        context = Builder.getContext(params);
        forceLoad = Builder.isForceLoad(params);
        allowedIds = Builder.getAllowedIds(params);
        blockedIds = Builder.getBlockedIds(params);
        allowedPages = Builder.getAllowedPages(params);
        blockedPages = Builder.getBlockedPages(params);
        placement = Builder.getPlacement(params);
        reloadEnabled = Builder.isReloadEnabled(params);
        contentKey = Builder.getContentKey(params);
    }

    /**
     * Collects settings for AdManager2. Null id and page lists mean no filtering, forceLoad starts
     * false and reloadEnabled starts true.
     */
    public static class Builder {
        private final Context context;
        private List allowedIds;
        private List blockedIds;
        private List allowedPages;
        private List blockedPages;
        private String placement;
        private String contentKey;
        private boolean forceLoad = false;
        private boolean reloadEnabled = true;

        public Builder(Context context) {
            this.context = context;
        }

        public AdManager2 build() {
            return new AdManager2(this);
        }

        public Builder setReloadEnabled(boolean enabled) {
            reloadEnabled = enabled;
            return this;
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public Builder setContentKey(String key) {
            this.contentKey = key;
            return this;
        }

        /**
         * Package-level static readers used by the AdManager2 constructor.
         */
        static boolean isReloadEnabled(Builder params) {
            return params.reloadEnabled;
        }

        static Context getContext(Builder params) {
            return params.context;
        }

        static List getBlockedPages(Builder params) {
            return params.blockedPages;
        }

        static List getBlockedIds(Builder params) {
            return params.blockedIds;
        }

        static List getAllowedPages(Builder params) {
            return params.allowedPages;
        }

        static List getAllowedIds(Builder params) {
            return params.allowedIds;
        }

        static String getPlacement(Builder params) {
            return params.placement;
        }

        static boolean isForceLoad(Builder params) {
            return params.forceLoad;
        }

        static String getContentKey(Builder params) {
            return params.contentKey;
        }
    }

    /**
     * Package-level entry point to deleteRecursively, called from the background cleanup in
     * refreshAds.
     */
    static void deleteFile(File file) {
        deleteRecursively(file);
    }
}
