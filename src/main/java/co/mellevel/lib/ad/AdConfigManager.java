/*
 * Builds and caches the app's ad setup from remote or bundled JSON. It creates one ad object per
 * configured ad ID, binds those objects to named placements, and turns each "timings" entry into
 * show or load settings, all held in static maps. init must run first: it creates the singleton,
 * records the first launch time, reports device user properties, starts background advertising-ID
 * lookups and registers an activity tracker. refreshPlacementConfig then calls refreshAdIdConfig,
 * whose placement-to-ID map feeds parseAdItems, and the finished placement map is what
 * buildLoadConfig and parseShowConfig read. The tracker counts started activities and closes ad
 * activities that are created while none are started.
 */
package co.mellevel.lib.ad;

import app.util.DeviceInfo;
import app.util.Logger;

import app.config.RemoteConfigManager;
import app.userprop.UserPropertyUtil;
import app.ads.AdCache;

import ads.agent.AdmobAgent;
import ads.agent.AppNextAgent;
import ads.agent.BigoAgent;
import ads.agent.ChartboostAgent;
import ads.agent.ColumbusAgent;
import ads.agent.HiSavanaAgent;
import ads.agent.HuaweiAgent;
import ads.agent.InMobiAgent;
import ads.agent.IronSourceAgent;
import ads.agent.MaticooAgent;
import ads.agent.PangleAgent;
import ads.agent.TaurusXAgent;
import ads.agent.TradPlusAgent;
import ads.agent.UnityAgent;
import ads.agent.VungleAgent;
import ads.agent.YandexAgent;

import ad.fullscreen.AdManagerFullAd;
import ad.fullscreen.AdmobInterstitial;
import ad.fullscreen.AppNextApiFullAd;
import ad.fullscreen.AppNextFullAd;
import ad.fullscreen.BigoFullAd;
import ad.fullscreen.ChartboostFullAd;
import ad.fullscreen.ColumbusFullAd;
import ad.fullscreen.HiSavanaFullAd;
import ad.fullscreen.HomeFullAd;
import ad.fullscreen.HuaweiFullAd;
import ad.fullscreen.InMobiFullAd;
import ad.fullscreen.IronSourceFullAd;
import ad.fullscreen.MaticooFullAd;
import ad.fullscreen.PangleFullAd;
import ad.fullscreen.TaurusXFullAd;
import ad.fullscreen.TradPlusFullAd;
import ad.fullscreen.UnityFullAd;
import ad.fullscreen.VungleInterstitial;
import ad.fullscreen.YandexInterstitial;

import ads.banner.AdmobBannerAd;
import ads.banner.AdxBannerAd;
import ads.banner.BigoBannerAd;
import ads.banner.InMobiBannerAd;
import ads.banner.PangleBannerAd;
import ads.banner.UnityBannerAd;
import ads.banner.VungleBannerAd;
import ads.banner.YandexBannerAd;

import app.ad2.AdmobNativeAd;
import app.ad2.BigoNativeAd;
import app.ad2.BigoNativeFullAd;
import app.ad2.NativeHomeAd;
import app.ad2.PangleNativeAd;
import nativead.YandexNativeAd;

import app.ad.open.AdmobOpenAd;
import app.ad.open.BigoOpenAd;
import app.ad.open.TaurusXOpenAd;
import app.ad.open.VungleOpenAd;
import open.YandexOpenAd;

import app.ad.reward.AdmobRewardAd;
import app.ad.reward.AdmobRewardedInterstitialAd;
import app.ad.reward.PangleRewardAd;

import ad.AdPlacement;
import ad.BaseAd;

import model.LoadConfig;
import model.PlacementGroup;
import model.PlacementItem;
import model.ShowConfig;

import ad.AdListener2;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.stat.executor.Prioritized;
import co.mellevel.lib.stat.executor.Priority;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.services.ads.adunit.AdUnitActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdConfigManager 负责缓存广告配置和初始化广告
 */
public class AdConfigManager {

    /**
     * Ad objects keyed by ad ID and filled by createAd. Nothing in this class removes entries, so
     * a later refresh that names the same ID reuses the existing object and only re-applies its
     * settings. The map is public and static, so it is shared process-wide.
     */
    public static final Map<String, BaseAd> adInstances = new HashMap<>();
    // 时序配置，值为 ShowConfig 或 LoadConfig
    static final Map<String, Object> timingConfigs = new HashMap<>();
    /**
     * Placement name to AdPlacement. An entry is put only when the placement has at least one
     * resolvable ad, and it is removed when active-day or country gating excludes it. A placement
     * that resolves to no ads is neither put nor removed, so any earlier entry for it stays.
     */
    static final Map<String, AdPlacement> placementConfigs = new HashMap<>();
    /**
     * Volatile so the unsynchronized first null check in init sees a fully constructed instance
     * (double-checked locking).
     */
    private static volatile AdConfigManager instance;
    /**
     * Text of the last applied placement config, compared on foreground refreshes so an unchanged
     * config is not parsed again.
     */
    private static String lastPlacementJson;
    /**
     * Text of the last applied ad-ID config. It serves the same skip check in refreshAdIdConfig
     * and is reset to null when the singleton is created.
     */
    private static String lastAdIdJson;
    // 广告位对应的广告 id
    private final Map<String, String> adIdByPlacement = new HashMap<>();
    /**
     * Registered as the application's lifecycle callback in init. It supplies isAnyActivityStarted
     * and receives the illegal-show and finish-on-stop flags.
     */
    private final ActivityTracker activityTracker;
    private boolean initialized = false;

    private long lastRefreshTime = 0L;

    /**
     * A stored first launch time of 0 means none has been saved yet, that is, a first launch. On
     * that run the tracker counts only activities whose creation it observed after registration.
     */
    private AdConfigManager(long firstOpenTime) {
        activityTracker = new ActivityTracker(firstOpenTime == 0);
    }

    /**
     * Builds the LoadConfig for one timing. It reads serial_timeout (default 15) and
     * serial_continue_pull, then takes the first placement_config entry whose network list is
     * missing, empty, or contains the current network name, and turns each of that entry's
     * placements into a PlacementGroup. It looks placements up in placementConfigs, so it must run
     * after this refresh has rebuilt that map.
     */
    private LoadConfig buildLoadConfig(Context context, JSONObject timingJson, String timing) {
        LoadConfig load = new LoadConfig();
        load.placement = timing;
        load.serialTimeout = timingJson.optInt("serial_timeout", 15);
        load.serialContinuePull = timingJson.optBoolean("serial_continue_pull", false);
        List<PlacementGroup> placementGroups = new ArrayList<>();
        JSONArray groupArray = timingJson.optJSONArray("placement_config");
        if (groupArray != null) {
            // Read once per call and compared case-insensitively with each entry's "network" list.
            String network = DeviceInfo.getNetworkInfo(context);
            for (int i = 0; i < groupArray.length(); i++) {
                JSONObject obj = groupArray.optJSONObject(i);
                if (obj == null) {
                    continue;
                }

                JSONArray networkArray = obj.optJSONArray("network");
                // isCn marks the entry as applicable. A missing or empty network array matches any
                // network.
                boolean isCn = networkArray == null || networkArray.length() <= 0;
                if (!isCn) {
                    for (int j = 0; j < networkArray.length(); j++) {
                        String cn = networkArray.optString(j);
                        if (network.equalsIgnoreCase(cn)) {
                            isCn = true;
                            break;
                        }
                    }
                }
                if (!isCn) {
                    continue;
                }
                JSONObject placements = obj.optJSONObject("placements");
                if (placements == null) {
                    // The first applicable entry that has no "placements" object ends the scan, so
                    // no later entry is tried and the config gets no groups.
                    break;
                }
                Iterator<String> it = placements.keys();
                while (it.hasNext()) {
                    String placement = it.next();
                    JSONArray groups = placements.optJSONArray(placement);
                    // Placements that are absent from placementConfigs are skipped, for example
                    // because they were gated out by country or active days. Values that are not
                    // arrays are skipped as well.
                    AdPlacement adPlacement = placementConfigs.get(placement);
                    if (groups == null || adPlacement == null) {
                        continue;
                    }

                    List<PlacementItem> ads = adPlacement.getAds();
                    if (ads.isEmpty()) {
                        continue;
                    }

                    PlacementGroup group = new PlacementGroup();
                    group.name = placement;
                    List<List<String>> listGroup = new ArrayList<>();
                    // An empty array means one group holding every ad of the placement in its
                    // configured order, e.g. ads [A, B, C] give [[A, B, C]].
                    if (groups.length() == 0) {
                        List<String> all = new ArrayList<>(ads.size());
                        for (PlacementItem item : ads) {
                            BaseAd adObj = item.ad;
                            if (adObj != null) {
                                all.add(adObj.getAdId());
                            }
                        }
                        listGroup.add(all);
                    } else {
                        int groupSize = groups.length();
                        // A trailing string is a marker, not a group. "serial_in_group" sets
                        // serialInGroup, but any string in that spot is left out of groupSize,
                        // e.g. [[1,2],[3],"serial_in_group"] yields groupSize 2.
                        Object lastObj = groups.opt(groups.length() - 1);
                        if (lastObj instanceof String) {
                            if ("serial_in_group".equalsIgnoreCase((String) lastObj)) {
                                group.serialInGroup = true;
                            }
                            groupSize = groups.length() - 1;
                        }
                        for (int j = 0; j < groupSize; j++) {
                            JSONArray ja = groups.optJSONArray(j);
                            if (ja == null) {
                                continue;
                            }

                            List<String> gs = new ArrayList<>();
                            for (int k = 0; k < ja.length(); k++) {
                                // Entries are 1-based positions in the placement's ads list.
                                // Non-numbers become -1 - 1 = -2 and are skipped, as are
                                // out-of-range positions, e.g. ads [A, B, C] with [3, 1, 7] give
                                // [C, A].
                                int index = ja.optInt(k, -1) - 1;
                                if (index < 0 || index >= ads.size()) {
                                    continue;
                                }

                                BaseAd adObject = ads.get(index).ad;
                                if (adObject != null) {
                                    gs.add(adObject.getAdId());
                                }
                            }
                            // Groups with no valid ad are dropped, so group numbering in the
                            // result can be shorter than in the config.
                            if (gs.isEmpty()) {
                                continue;
                            }
                            listGroup.add(gs);
                        }
                    }
                    // When every group was dropped, group.groups keeps its default value but the
                    // group is still added.
                    if (!listGroup.isEmpty()) {
                        group.groups = listGroup;
                    }
                    placementGroups.add(group);
                }
                // Only the first applicable entry is used. Later entries are ignored even if they
                // also match the network.
                break;
            }
        }
        // With no groups at all, placementGroups keeps its default rather than being set to an
        // empty list.
        if (!placementGroups.isEmpty()) {
            load.placementGroups = placementGroups;
        }
        return load;
    }

    /**
     * Each element of "ads" is [idConfigKey, weight]. The key is mapped through adIdByPlacement to
     * an ad ID and then through adInstances to the shared ad object. Elements whose key has no ID,
     * or whose ID has no created object, are dropped, so refreshAdIdConfig must have run first.
     */
    private List<PlacementItem> parseAdItems(JSONObject item) {
        List<PlacementItem> ads = new ArrayList<>();
        JSONArray adArray = item.optJSONArray("ads");
        if (adArray != null) {
            for (int i = 0; i < adArray.length(); i++) {
                JSONArray adItem = adArray.optJSONArray(i);
                if (adItem == null) {
                    continue;
                }

                // Weight defaults to 0 when the element has only a key or its second value is not
                // a number.
                int weight = 0;
                if (adItem.length() > 1) {
                    weight = adItem.optInt(1, 0);
                }
                if (adItem.length() > 0) {
                    String adPlacement = adItem.optString(0);
                    if (!TextUtils.isEmpty(adPlacement)) {
                        // adIdByPlacement is keyed by the id_config keys, not by the placement
                        // names of the placement config.
                        String adId = adIdByPlacement.get(adPlacement);
                        if (!TextUtils.isEmpty(adId)) {
                            BaseAd ad = adInstances.get(adId);
                            if (ad != null) {
                                ads.add(new PlacementItem(ad, weight));
                            }
                        }
                    }
                }
            }
        }
        return ads;
    }

    /**
     * Returns null when "placement" is empty or not in placementConfigs, so a show timing that
     * points at a gated-out placement is not stored. The two timeouts default to -2, and the
     * delays default to 0.
     */
    private ShowConfig parseShowConfig(JSONObject showJson, String timing) {
        String placementName = showJson.optString("placement");
        if (TextUtils.isEmpty(placementName) || !placementConfigs.containsKey(placementName)) {
            return null;
        }

        ShowConfig config = new ShowConfig();
        config.placement = placementName;
        config.homeDelayShow = showJson.optInt("home_delay_show", 0);
        config.delayShow = showJson.optInt("delay_show", 0);
        config.showTimeout = showJson.optInt("show_timeout", -2);
        config.showTimeoutFirst = showJson.optInt("show_timeout_first", -2);
        config.timingKey = timing;
        JSONArray beforeShowTimings = showJson.optJSONArray("before_show_timings");
        if (beforeShowTimings != null) {
            List<String> beforeTimings = new ArrayList<>();
            for (int i = 0; i < beforeShowTimings.length(); i++) {
                String beforeTiming = beforeShowTimings.optString(i);
                if (!TextUtils.isEmpty(beforeTiming)) {
                    beforeTimings.add(beforeTiming);
                }
            }
            // The before and after lists keep only non-empty names, and each stays unset when
            // nothing is left.
            if (!beforeTimings.isEmpty()) {
                config.beforeShowTimings = beforeTimings;
            }
        }
        JSONArray afterShowTimings = showJson.optJSONArray("after_show_timings");
        if (afterShowTimings != null) {
            List<String> afterTimings = new ArrayList<>();
            for (int i = 0; i < afterShowTimings.length(); i++) {
                String afterTiming = afterShowTimings.optString(i);
                if (!TextUtils.isEmpty(afterTiming)) {
                    afterTimings.add(afterTiming);
                }
            }
            if (!afterTimings.isEmpty()) {
                config.afterShowTimings = afterTimings;
            }
        }
        return config;
    }

    /**
     * Calls init on every call. After the first call this costs only the null check.
     */
    public static AdConfigManager getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * Double-checked locking creates the singleton once. The context's application context must be
     * an Application, because it is cast for callback registration.
     */
    public static void init(Context context) {
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    // The application context is used so that the cached values and the registered
                    // callbacks do not hold on to a passed-in activity.
                    Context appContext = context.getApplicationContext();
                    long firstOpenTime = AdCache.getLong(appContext, "first_launch_time");//本地第一次打开app的时间
                    instance = new AdConfigManager(firstOpenTime);
                    // Resetting both texts means the next refresh compares against nothing and
                    // applies whatever config it reads.
                    lastAdIdJson = null;
                    lastPlacementJson = null;
                    ((Application) appContext).registerActivityLifecycleCallbacks(instance.activityTracker);//注册监听
                    // The current time is written only after the tracker was built from the old
                    // value, so this run still behaves as a first launch while later runs read a
                    // nonzero time.
                    if (firstOpenTime == 0) {//第一次为0
                        AdCache.putLong(appContext, "first_launch_time", System.currentTimeMillis());
                    }

                    // 上报用户属性
                    String channel = DeviceInfo.getChannel(appContext);  //channel 上报
                    UserPropertyUtil.reportProperty(appContext, "channel", channel);
                    int versionCode = DeviceInfo.getVersionCode(appContext);//version code 上报
                    UserPropertyUtil.reportProperty(appContext, "version_code", String.valueOf(versionCode));
                    // SIM 卡所在国家代码
                    String region = DeviceInfo.getRegion(appContext);
                    UserPropertyUtil.reportProperty(appContext, "sim_country_code", region);
                    // 用户设备所在国家代码
                    String deviceCountry = DeviceInfo.getSimCountry(appContext);
                    UserPropertyUtil.reportProperty(appContext, "device_country_code", deviceCountry);

                    // 获取 GA ID
                    String adId = AdCache.getString(appContext, "play_service_id2");
                    // A cached advertising ID is reported at once. Otherwise a low-priority
                    // background task fetches it, caches it and reports it.
                    if (TextUtils.isEmpty(adId)) {
                        PriorityExecutor.getInstance().execute(new PlayServiceIdTask(appContext));
                    } else {
                        UserPropertyUtil.reportProperty(appContext, "device_ad_id", adId);
                    }

                    // 获取华为广告 ID
                    if (HuaweiAgent.isEnabled()) {
                        // The same cache-or-fetch pattern is used under device_oa_id, but only
                        // when that agent reports itself enabled.
                        String oaId = AdCache.getString(appContext, "device_oa_id");
                        if (TextUtils.isEmpty(oaId)) {
                            PriorityExecutor.getInstance().execute(new HuaweiAdIdTask(appContext));
                        } else {
                            UserPropertyUtil.reportProperty(appContext, "device_oa_id", oaId);
                        }
                        // The agent is initialized after the ID lookup has been queued, and only
                        // on the same enabled path.
                        HuaweiAgent.initialize(appContext);
                    }
                }
            }
        }
    }

    /**
     * Returns true when the activity belongs to an enabled or installed ad SDK, matched by class
     * or by a package fragment in the class name, or when it is one of the app's own full-screen
     * ad pages. The tracker uses it to decide whether a newly created activity is an ad that may
     * be closed.
     */
    public static boolean isAdActivity(Activity activity) {
        // 部分 SDK 只检查状态，不判断页面
        VungleAgent.isInstalled();

        // This SDK is gated on installation rather than on an enabled flag, unlike most checks
        // here.
        if (UnityAgent.isInstalled() && activity instanceof AdUnitActivity) {
            return true;
        }

        if (AdmobAgent.isEnabled()) {
            // com.google.android.gms.ads.AdActivity
            if (activity instanceof AdActivity) {
                return true;
            }
        }

        PangleAgent.isEnabled();

        if (BigoAgent.isEnabled()) {
            if (activity instanceof sg.bigo.ads.api.AdActivity
                    || activity instanceof BigoNativeAdActivity) {
                return true;
            }
        }

        if (YandexAgent.isEnabled()) {
            if (activity instanceof com.yandex.mobile.ads.common.AdActivity) {
                return true;
            }
        }

        AppNextAgent.isEnabled();

        IronSourceAgent.isEnabled();

        InMobiAgent.isEnabled();

        if (ChartboostAgent.isEnabled()) {
            String activityClassName = activity.getClass().getName();
            // Matched by class-name substring, so any activity class whose name contains this
            // package fragment counts as an ad page.
            if (activityClassName.contains("com.chartboost.sdk.view")) {   //活动名字中包含关键词
                return true;
            }
        }

        if (TaurusXAgent.isInstalled()) {
            String activityClassName = activity.getClass().getName();
            if (activityClassName.contains("com.taurusx.tax.ui")) {
                return true;
            }
        }

        MaticooAgent.isEnabled();

        ColumbusAgent.isEnabled();

        // The app's own full-screen ad pages.
        if (activity instanceof HomeAdActivity || activity instanceof AppNextApiAdActivity) {
            return true;
        }

        return false;
    }

    /**
     * Reads JSON named after the placement from the remote config, online or bundled. A device is
     * banned only when its SDK_INT is listed in ban_sdk_versions and either its brand equals a
     * ban_brands entry, ignoring case, or its model contains a ban_models entry. For example, SDK
     * 29 with [28, 29] and a matching brand gives true, while SDK 30 gives false whatever the
     * brands are.
     */
    public static boolean isBannedDevice(String placement) {
        if (TextUtils.isEmpty(placement)) {
            return false;
        }
        int sdkVersion = Build.VERSION.SDK_INT;
        String brand = Build.BRAND;
        JSONObject jsonObject = RemoteConfigManager.getInstance().getOnlineJsonOrOffline(placement);
        try {
            if (jsonObject != null) {
                // getJSONArray throws when the key is missing. The catch below turns that, and any
                // bad element, into false.
                JSONArray sdkVersionArray = jsonObject.getJSONArray("ban_sdk_versions");
                for (int i = 0; i < sdkVersionArray.length(); i++) {
                    if (sdkVersion == sdkVersionArray.getInt(i)) {
                        JSONArray brandArray = jsonObject.optJSONArray("ban_brands");
                        if (brandArray != null) {
                            for (int j = 0; j < brandArray.length(); j++) {
                                String banBrand = brandArray.getString(j);
                                if (!TextUtils.isEmpty(banBrand)
                                        && banBrand.equalsIgnoreCase(brand)) {
                                    return true;
                                }
                            }
                        }
                        String tgtModel = Build.MODEL;
                        if (!TextUtils.isEmpty(tgtModel)) {
                            // Both sides are lowercased with Locale.US so the substring match does
                            // not depend on the device locale, such as the Turkish dotless i.
                            tgtModel = tgtModel.toLowerCase(Locale.US);
                            JSONArray modelArray = jsonObject.optJSONArray("ban_models");
                            if (modelArray != null) {
                                for (int j = 0; j < modelArray.length(); j++) {
                                    String banModel = modelArray.getString(j);
                                    if (!TextUtils.isEmpty(banModel)
                                            && tgtModel.contains(banModel.toLowerCase(Locale.US))) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // Ignored.
        }
        return false;
    }

    //根据配置文件里面的广告信息，开始创建对应的广告实例
    private String createAd(Context context, String placement, JSONObject adJs, boolean newClient) {
        // New clients use fresh_id when it is present and fall back to "id" otherwise. A config
        // with no ID or no type yields null, and the caller then leaves the placement out of
        // adIdByPlacement.
        String adId = newClient ? adJs.optString("fresh_id") : null;
        if (TextUtils.isEmpty(adId)) {
            adId = adJs.optString("id");
        }
        if (TextUtils.isEmpty(adId)) {
            return null;
        }

        String adType = adJs.optString("type");
        if (TextUtils.isEmpty(adType)) {
            return null;
        }

        boolean noPlaceHolder = adJs.optBoolean("custom_size", false);

        // excluded_countries takes precedence, and included_countries is read only when there is
        // no excluded list. For example, region "IN" with excluded ["in"] gives null, and with no
        // excluded list, included ["US"] also gives null.
        JSONArray excludeArray = adJs.optJSONArray("excluded_countries");
        String region = DeviceInfo.getRegion(context);
        if (excludeArray != null) {
            boolean included = true;
            for (int i = 0; i < excludeArray.length(); i++) {
                String cn = excludeArray.optString(i);
                if (region.equalsIgnoreCase(cn)) {
                    included = false;
                    break;
                }
            }
            if (!included) {
                return null;
            }
        } else {
            JSONArray includeArray = adJs.optJSONArray("included_countries");
            if (includeArray != null) {
                boolean included = false;
                for (int i = 0; i < includeArray.length(); i++) {
                    String cn = includeArray.optString(i);
                    if (region.equalsIgnoreCase(cn)) {
                        included = true;
                        break;
                    }
                }
                if (!included) {
                    return null;
                }
            }
        }

        // An existing object for the ID is reused, so a changed "type" for a known ID is not
        // applied. Only new IDs go through the switch.
        BaseAd adObj = adInstances.get(adId);
        if (adObj == null) {
            // Each type builds its object only when its SDK agent reports enabled or installed.
            // Otherwise it logs and adObj stays null. The full_home and native_home types need no
            // SDK check.
            switch (adType) {
                case "banner_admob":
                    if (AdmobAgent.isEnabled()) {
                        adObj = new AdmobBannerAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️AdMob SDK in not enable");
                    }
                    break;
                case "banner_adx":
                    if (AdmobAgent.isEnabled()) {
                        adObj = new AdxBannerAd(context, adId);//不同的广告会创建不同的对象实例
                    } else {
                        Logger.error("AdConfigManager", "‼️AdMob SDK in not enable");
                    }
                    break;
                case "banner_bigo":
                    if (BigoAgent.isEnabled()) {
                        adObj = new BigoBannerAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️Bigo SDK in not enable");
                    }
                    break;
                case "banner_yandex":
                    if (YandexAgent.isEnabled()) {
                        adObj = new YandexBannerAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️Yandex SDK in not enable");
                    }
                    break;
                case "banner_vungle":
                    if (VungleAgent.isInstalled()) {
                        adObj = new VungleBannerAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️Vungle SDK in not enable");
                    }
                    break;
                case "banner_pangle":
                    if (PangleAgent.isEnabled()) {
                        adObj = new PangleBannerAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️Pangle SDK in not enable");
                    }
                    break;
                case "banner_inmobi":
                    if (InMobiAgent.isEnabled()) {
                        adObj = new InMobiBannerAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️Inmobi SDK in not enable");
                    }
                    break;
                case "banner_unity":
                    if (UnityAgent.isInstalled()) {
                        adObj = new UnityBannerAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️Unity SDK in not enable");
                    }
                    break;
                case "full_admob":
                    if (AdmobAgent.isEnabled()) {
                        adObj = new AdmobInterstitial(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Admob SDK in not enable");
                    }
                    break;
                case "full_adx":
                    if (AdmobAgent.isEnabled()) {
                        adObj = new AdManagerFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Admob SDK in not enable");
                    }
                    break;
                case "full_pangle":
                    if (PangleAgent.isEnabled()) {
                        adObj = new PangleFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Pangle SDK in not enable");
                    }
                    break;
                case "full_bigo":
                    if (BigoAgent.isEnabled()) {
                        adObj = new BigoFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Bigo SDK in not enable");
                    }
                    break;
                case "full_yandex":
                    if (YandexAgent.isEnabled()) {
                        adObj = new YandexInterstitial(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️Yandex SDK in not enable");
                    }
                    break;
                case "full_vungle":
                    if (VungleAgent.isInstalled()) {
                        adObj = new VungleInterstitial(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Vungle SDK in not enable");
                    }
                    break;
                case "full_inmobi":
                    if (InMobiAgent.isEnabled()) {
                        adObj = new InMobiFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼InMobi SDK in not enable");
                    }
                    break;
                case "full_unity":
                    if (UnityAgent.isInstalled()) {
                        adObj = new UnityFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Unity SDK in not enable");
                    }
                    break;
                case "ironsource_mediation":
                    if (IronSourceAgent.isEnabled()) {
                        adObj = new IronSourceFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼iron Source SDK in not enable");
                    }
                    break;
                case "full_appnext":
                    if (AppNextAgent.isEnabled()) {
                        adObj = new AppNextFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼AppNext SDK in not enable");
                    }
                    break;
                case "api_full_appnext":
                    if (AppNextAgent.isApiEnabled()) {
                        adObj = new AppNextApiFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼AppNextApi SDK in not enable");
                    }
                    break;
                case "full_taurusx":
                    if (TaurusXAgent.isInstalled()) {
                        adObj = new TaurusXFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼ TaurusX Full Ad SDK in not enable");
                    }
                    break;
                case "full_cb":
                    if (ChartboostAgent.isEnabled()) {
                        adObj = new ChartboostFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Chartboost SDK in not enable");
                    }
                    break;
                case "full_huawei":
                    if (HuaweiAgent.isEnabled()) {
                        adObj = new HuaweiFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️huawei ad SDK in not enable");
                    }
                    break;
                case "full_hisavana":
                    if (HiSavanaAgent.isEnabled()) {
                        adObj = new HiSavanaFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼HiSavana SDK in not enable");
                    }
                    break;
                case "full_maticoo":
                    if (MaticooAgent.isEnabled()) {
                        adObj = new MaticooFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Maticoo SDK in not enable");
                    }
                    break;
                case "full_columbus":
                    if (ColumbusAgent.isEnabled()) {
                        adObj = new ColumbusFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼️Columbus SDK in not enable");
                    }
                    break;
                case "tradplus_mediation":
                    if (TradPlusAgent.isInstalled()) {
                        adObj = new TradPlusFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼TradPlus SDK in not enable");
                    }
                    break;
                case "full_home":
                    adObj = new HomeFullAd(context, adId);
                    break;
                case "open_admob":
                    if (AdmobAgent.isEnabled()) {
                        adObj = new AdmobOpenAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Admob SDK in not enable");
                    }
                    break;
                case "open_vungle":
                    if (VungleAgent.isInstalled()) {
                        adObj = new VungleOpenAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Vungle SDK in not enable");
                    }
                    break;
                case "open_bigo":
                    if (BigoAgent.isEnabled()) {
                        adObj = new BigoOpenAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Bigo SDK in not enable");
                    }
                    break;
                case "open_yandex":
                    if (YandexAgent.isEnabled()) {
                        adObj = new YandexOpenAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Yandex SDK is disabled, skip Yandex openAds");
                    }
                    break;
                case "open_taurusx":
                    if (TaurusXAgent.isInstalled()) {
                        adObj = new TaurusXOpenAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼TaurusX Open Ad SDK in not enable");
                    }
                    break;
                case "reward_video_admob":
                    if (AdmobAgent.isEnabled()) {
                        adObj = new AdmobRewardAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Admob SDK in not enable");
                    }
                    break;
                case "reward_interstitial_admob":
                    if (AdmobAgent.isEnabled()) {
                        adObj = new AdmobRewardedInterstitialAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Admob SDK in not enable");
                    }
                    break;
                case "reward_pangle":
                    if (PangleAgent.isEnabled()) {
                        adObj = new PangleRewardAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Pangle SDK in not enable");
                    }
                    break;
                case "native_admob":
                // Both native types share one class, and the type string is passed so the object
                // can tell them apart.
                case "native_adx":
                    if (AdmobAgent.isEnabled()) {
                        adObj = new AdmobNativeAd(context, adId, adType);
                    } else {
                        Logger.error("AdConfigManager", "‼Admob SDK in not enable");
                    }
                    break;
                case "native_bigo":
                    if (BigoAgent.isEnabled()) {
                        adObj = new BigoNativeAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Bigo SDK in not enable, skip Bigo Native Ads");
                    }
                    break;
                case "native_pangle":
                    if (PangleAgent.isEnabled()) {
                        adObj = new PangleNativeAd(context, adId, adType);
                    } else {
                        Logger.error("AdConfigManager", "‼Pangle SDK in not enable");
                    }
                    break;
                case "native_full_bigo":
                    if (BigoAgent.isEnabled()) {
                        adObj = new BigoNativeFullAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Bigo SDK in not enable");
                    }
                    break;
                case "native_home":
                    adObj = new NativeHomeAd(context, adId);
                    break;
                case "native_yandex":
                    if (YandexAgent.isEnabled()) {
                        adObj = new YandexNativeAd(context, adId);
                    } else {
                        Logger.error("AdConfigManager", "‼Yandex SDK is disabled, skip Yandex Native Ads");
                    }
                    break;
                default:
                    Logger.error("AdConfigManager", "‼️Unsupported AD platform: " + adType);
                    break;
            }
            // Only objects that were actually created are cached, so a disabled SDK or an unknown
            // type leaves no entry.
            if (adObj != null) {
                adInstances.put(adId, adObj);//缓存了所有已经创建的广告实例
            }
        }
        // These settings are applied on every refresh, even to reused objects, so changes to retry
        // count, expiry, price and the like take effect without recreating the ad.
        if (adObj != null) {
            adObj.setLoadRetryCount(adJs.optInt("error_reload", 0));//获取错误重载的最大次数，
            adObj.setAutoLoad(adJs.optBoolean("auto_reload", false));//自动重载的标志位
            int expired = 0;
            // The two open-ad classes default to an expiry of 240 minutes, and every other type
            // defaults to -1.
            if (adObj instanceof AdmobOpenAd || adObj instanceof YandexOpenAd) {
                expired = adJs.optInt("expired_time", 240);
            } else {
                expired = adJs.optInt("expired_time", -1);
            }
            adObj.setExpireMinutes(expired);
            adObj.setVpnCheckEnabled(adJs.optBoolean("ip_sensitive", false));
            adObj.setAdIdDescription(adJs.optString("desc"));//广告id的描述
            adObj.setPlacementName(placement);
            adObj.setDelaySeconds(adJs.optInt("load_timeout", 0));
            adObj.setDismissed(noPlaceHolder);
            adObj.setDefaultPrice(adJs.optString("price", "0"));//默认价格
        }
        // The ID is returned even when no object exists for it. The placement still maps to that
        // ID, and parseAdItems later drops it because adInstances has no entry.
        return adId;
    }

    /**
     * Config source order is the online platform_ad_id_config first, then a bundled copy
     * (HMS-prefixed when HMS services are present) with a region suffix, then the bundled copy
     * without a suffix, e.g. region "US" gives "platform_ad_id_config_us". Returns true only when
     * id_config was parsed, which tells the caller to rebuild placements.
     */
    private boolean refreshAdIdConfig(Context context, long firstOpenTime, boolean appForegroundRefresh) {
        //读取远程配置的广告id 配置信息
        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        String prefKey = "platform_ad_id_config";
        JSONObject json = configManager.getOnlineJson(prefKey, false);
        if (json == null) {
            if (DeviceInfo.isHmsService(context)) {
                prefKey = "hms_platform_ad_id_config";
            }
            json = RemoteConfigManager.getInstance().getOfflineJson(prefKey + "_" + DeviceInfo.getRegion(context).toLowerCase(Locale.US));//获取本地配置
            if (json == null) {
                json = RemoteConfigManager.getInstance().getOfflineJson(prefKey);
            }
        }
        try {
            // The log call sits in a try block because json can still be null at this point, and
            // the resulting exception is caught.
            Logger.debug("AdConfigManager", "refreshAdObjects json: " + json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (json == null) {
            Logger.error("AdConfigManager", "AD_ID_CONFIG_EMPTY, return false");
            return false;
        }

        // Only foreground refreshes skip identical text. Every other refresh always re-parses.
        if (appForegroundRefresh && TextUtils.equals(json.toString(), lastAdIdJson)) {
            return false;
        }

        // The text is recorded before id_config is checked, so a config without id_config is also
        // treated as seen.
        lastAdIdJson = json.toString();
        //新用户判定，新用户优先使用 fresh_id
        int newClientDay = json.optInt("new_client_day", 3);
        // The long multiplier avoids int overflow. With new_client_day 3 the window is 259200000
        // ms, so a first launch two days ago counts as new. A stored time of 0 gives a huge
        // difference and therefore not new.
        boolean newClient = System.currentTimeMillis() - firstOpenTime < newClientDay * 86400000L;

        JSONObject idConfig = json.optJSONObject("id_config");
        if (idConfig == null) {
            return false;
        }
        //解析出所有的广告配置项目，确定每个 placement 使用的广告id
        Iterator<String> it = idConfig.keys();
        // Cleared before rebuilding so keys missing from the new config lose their mapping. Ad
        // objects stay in adInstances.
        adIdByPlacement.clear();
        while (it.hasNext()) {
            String placement = it.next();
            JSONObject item = idConfig.optJSONObject(placement);
            if (item == null) {
                continue;
            }
            String adId = createAd(context, placement, item, newClient);
            if (!TextUtils.isEmpty(adId)) {
                adIdByPlacement.put(placement, adId);
            }
        }
        return true;
    }

    /**
     * 当前没有实现，始终返回 null
     *
     * @return AdListener2
     */
    public AdListener2 getAdListener() {
        return null;
    }

    /**
     * 当前是否有 Activity 当前正在展示
     *
     * @return 如果有 Activity 正在显示则返回 True
     */
    public boolean isAnyActivityStarted() {
        // Counts started activities as filtered by the tracker, not every activity in the process.
        return activityTracker.startedCount > 0;
    }

    /**
     * Runs refreshAdIdConfig first so ad objects and the key-to-ID map exist, then reads the
     * placement config with the same online, regional and generic fallback. It rebuilds placements
     * before timings. The rebuild runs on any non-foreground refresh, when the placement text
     * changed, or when the ID config was re-applied.
     */
    void refreshPlacementConfig(Context context, boolean appForegroundRefresh) {
        long firstOpenTime = AdCache.getLong(context, "first_launch_time");
        boolean changed = refreshAdIdConfig(context, firstOpenTime, appForegroundRefresh);    //里面包括了所有的 广告id,并且构建了全部的广告实例对象
        RemoteConfigManager configManager = RemoteConfigManager.getInstance();
        String prefKey = "platform_ad_config";
        JSONObject adConfigJson = configManager.getOnlineJson(prefKey, false);  //先取在线配置
        if (adConfigJson == null) {
            if (DeviceInfo.isHmsService(context)) {
                prefKey = "hms_platform_ad_config";
            }
            adConfigJson = RemoteConfigManager.getInstance().getOfflineJson(prefKey + "_" + DeviceInfo.getRegion(context).toLowerCase(Locale.US));
            if (adConfigJson == null) {
                adConfigJson = RemoteConfigManager.getInstance().getOfflineJson(prefKey);//再取本地通用配置
            }
        }
        try {
            Logger.debug("AdConfigManager", "refreshPlacementAttrs adConfigJson: " + adConfigJson.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.error("AdConfigManager", "Reward refreshPlacementAttrs =" + adConfigJson);
        // A missing config returns before any map is touched, so the previous placements and
        // timings stay in effect.
        if (adConfigJson == null) {
            Logger.error("AdConfigManager", "AD_CONFIG_EMPTY, skip...");
            return;
        }

        JSONObject placementConfigs = adConfigJson.optJSONObject("placements");
        JSONObject timings = adConfigJson.optJSONObject("timings");
        // A config missing either section is reported as an event and leaves the maps unchanged.
        if (placementConfigs == null || timings == null) {
            StatAgent.onEvent(context, "ad_config_abnormal");
            return;
        }

        if (!appForegroundRefresh || !TextUtils.equals(adConfigJson.toString(), lastPlacementJson) || changed) {
            // Recorded before parsing so the next foreground refresh with the same text and no ID
            // change is skipped.
            lastPlacementJson = adConfigJson.toString();

            Iterator<String> it = placementConfigs.keys();   //遍历配置中定义的广告位
            while (it.hasNext()) {
                String placement = it.next();
                JSONObject item = placementConfigs.optJSONObject(placement);
                if (item == null) {
                    continue;
                }

                // Placements can be held back for new installs, e.g. enable_after_active_days 2
                // with a first launch one day ago removes the placement for now.
                int enableDays = item.optInt("enable_after_active_days", 0);
                if (System.currentTimeMillis() - firstOpenTime < enableDays * 86400000L) {
                    // The class name is needed because the local placementConfigs, the JSON
                    // object, hides the static map.
                    AdConfigManager.placementConfigs.remove(placement);
                    continue;
                }

                // Same country precedence as in createAd: an excluded list wins, and the included
                // list is read only without one.
                JSONArray excludeArray = item.optJSONArray("excluded_countries");
                String region = DeviceInfo.getRegion(context);
                if (excludeArray != null) {
                    boolean included = true;
                    for (int i = 0; i < excludeArray.length(); i++) {
                        String cn = excludeArray.optString(i);
                        if (region.equalsIgnoreCase(cn)) {
                            included = false;
                            break;
                        }
                    }
                    if (!included) {
                        AdConfigManager.placementConfigs.remove(placement);
                        continue;
                    }
                } else {
                    JSONArray includeArray = item.optJSONArray("included_countries");
                    if (includeArray != null) {
                        boolean included = false;
                        for (int i = 0; i < includeArray.length(); i++) {
                            String cn = includeArray.optString(i);
                            if (region.equalsIgnoreCase(cn)) {
                                included = true;
                                break;
                            }
                        }
                        if (!included) {
                            AdConfigManager.placementConfigs.remove(placement);
                            continue;
                        }
                    }
                }

                AdPlacement value = new AdPlacement();
                value.setName(placement); //配置文件key的名称
                value.setShowLimit(item.optInt("enable_after_show_times", 0));
                // Needs adIdByPlacement from this refresh's refreshAdIdConfig to resolve the "ads"
                // keys.
                List<PlacementItem> ads = parseAdItems(item);//解析出 placement的配置项
                if (!ads.isEmpty()) {
                    value.setAds(ads);    //placement 绑定广告
                    AdConfigManager.placementConfigs.put(placement, value);
                }
            }

            // Timings are processed after all placements, so parseShowConfig and buildLoadConfig
            // see this refresh's placement map.
            it = timings.keys();
            while (it.hasNext()) {
                String timing = it.next();
                JSONObject timingJs = timings.optJSONObject(timing);//遍历构建timing
                if (timingJs == null) {
                    continue;
                }

                // 显示广告
                JSONObject showJs = timingJs.optJSONObject("show");
                // "show" takes precedence. A timing with a show block never stores its load block,
                // and if the show block is rejected nothing is stored and the earlier entry for
                // that timing stays.
                if (showJs != null) {
                    ShowConfig config = parseShowConfig(showJs, timing);
                    if (config != null)
                    {
                        timingConfigs.put(timing, config);
                    }
                    continue;
                }

                // 加载广告
                JSONObject loadJson = timingJs.optJSONObject("load");//广告的加载配置
                if (loadJson != null) {
                    // The load config is stored even when it ends up with no placement groups.
                    LoadConfig load = buildLoadConfig(context, loadJson, timing);//构建timing
                    timingConfigs.put(timing, load);//存入时序配置项
                }
            }
        }
    }

    /**
     * 为 true 时，新创建的广告页面即使已有页面在前台也会被关闭
     *
     * @param allowIllegalShow 标志位
     */
    public void setAllowIllegalShow(boolean allowIllegalShow) {
        activityTracker.allowIllegalShow = allowIllegalShow;
    }

    /**
     * 所有页面都停止时，是否关闭已启动的页面
     *
     * @param finishOnStop 是否关闭
     */
    public void setFinishOnStop(boolean finishOnStop) {
        // The tracker consumes this flag once. It resets it after finishing activities when the
        // started count reaches zero.
        activityTracker.finishOnStop = finishOnStop;
    }

    /**
     * Low-priority background task that re-checks the agent, fetches the advertising ID through
     * the HMS identifier client, then caches it under device_oa_id and reports it. On IOException
     * nothing is cached, so the next process start's init queues the task again.
     */
    private static class HuaweiAdIdTask implements Runnable, Prioritized {
        /**
         * Holds the application context so a queued task does not keep an activity alive.
         */
        private Context appContext;

        private HuaweiAdIdTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public int getPriority() {
            // Returns the ordinal of LOW, which PriorityExecutor uses to order this task against
            // other work.
            return Priority.LOW.ordinal();
        }

        @Override
        public void run() {
            try {
                if (HuaweiAgent.isEnabled()) {
                    String newId = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                    if (!TextUtils.isEmpty(newId)) {
                        AdCache.putString(appContext, "device_oa_id", newId);
                        UserPropertyUtil.reportProperty(appContext, "device_oa_id", newId);
                    }
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Fetches the advertising ID through Google Play services. That call blocks, which is why it
     * runs on the executor rather than in init. A non-empty result is cached under
     * play_service_id2 and reported, and any exception leaves the cache empty for a retry on the
     * next init.
     */
    private static class PlayServiceIdTask implements Runnable, Prioritized {
        private Context appContext;

        private PlayServiceIdTask(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public int getPriority() {
            return Priority.LOW.ordinal();
        }

        @Override
        public void run() {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                String newId = info.getId();
                if (!TextUtils.isEmpty(newId)) {
                    AdCache.putString(appContext, "play_service_id2", newId);
                    // The older cache key is removed once the new key holds a value.
                    AdCache.remove(appContext, "play_service_id");
                    UserPropertyUtil.reportProperty(appContext, "device_ad_id", newId);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Counts started activities and remembers them in start order. When filterEnabled is set
     * (first launch), only activities whose creation it saw, recorded by hash code, are counted.
     * It closes ad activities created while nothing is started, or any ad activity when
     * allowIllegalShow is set, and can finish all tracked activities when the count drops to zero.
     */
    private static class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        private final LinkedList<Activity> startedActivities = new LinkedList<>();
        /**
         * Hash codes of activities created while filtering, kept until the activity is destroyed.
         * Equal hashes can appear more than once, and removeHash drops one occurrence.
         */
        private final List<Integer> filteredHashes = new ArrayList<>();
        private final boolean filterEnabled;
        /**
         * Incremented on start and decremented on stop for counted activities. A value of 0 means
         * no counted activity is visible.
         */
        private int startedCount = 0;
        private boolean allowIllegalShow = false;
        /**
         * Volatile because setFinishOnStop can be called off the main thread, while the lifecycle
         * callbacks read it there.
         */
        private volatile boolean finishOnStop = false;

        private ActivityTracker(boolean filterActivity) {
            this.filterEnabled = filterActivity;
        }

        private boolean containsHash(int hash) {
            for (Integer current : filteredHashes) {
                // Comparing the int with the Integer unboxes current, so the values are compared
                // rather than the references.
                if (hash == current) {
                    return true;
                }
            }
            return false;
        }

        private void removeHash(int hash) {
            for (int i = 0; i < filteredHashes.size(); i++) {
                Integer current = filteredHashes.get(i);
                if (hash == current) {
                    // remove(int) removes by index. Passing the hash value directly would be taken
                    // as an index rather than as the element.
                    filteredHashes.remove(i);
                    break;
                }
            }
        }

        private void finishAllActivities() {
            // Walks from newest to oldest and skips activities already finishing.
            for (int i = startedActivities.size() - 1; i >= 0; i--) {
                Activity activity = this.startedActivities.get(i);
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Without filtering every activity counts. With filtering only those whose creation
            // was recorded count.
            if (!filterEnabled || containsHash(activity.hashCode())) {
                startedCount += 1;
                // Starting the same activity again does not add a second list entry, though the
                // count still rises.
                if (!startedActivities.contains(activity)) {
                    startedActivities.addLast(activity);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (!filterEnabled || containsHash(activity.hashCode())) {
                // E.g. two counted activities started: one stop leaves 1, and the second stop
                // reaches 0, which triggers the optional finish and clears the list.
                startedCount -= 1;
                if (startedCount == 0) {
                    // One-shot: the flag is cleared after finishing, so a later zero count does
                    // not finish activities unless it is set again.
                    if (finishOnStop) {
                        finishAllActivities();
                        finishOnStop = false;
                    }
                    startedActivities.clear();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (filterEnabled) {
                // The hash is recorded before the ad check, so an ad activity that passes the
                // check below is still counted if it starts.
                filteredHashes.add(activity.hashCode());  //记录创建的页面
            }
            // The count is checked at creation time, so an ad page created while the app has no
            // started activity is closed at once.
            if ((startedCount == 0 || allowIllegalShow) && AdConfigManager.isAdActivity(activity)) {
                // Close a newly created ad activity when no activity is started,
                // or always when allowIllegalShow is true.
                try {
                    Logger.error("AdConfigManager", "ad_illegal_show:" + activity.getClass().getSimpleName());//当前activity的名称
                    activity.finish();// 非法展示 finish掉
                } catch (Throwable e) {
                    DeviceInfo.reportError(e);
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The hash and the list entry are both dropped on destroy. The list entry is removed
            // regardless of filtering, so destroyed activities are not kept or finished later.
            if (filterEnabled) {
                removeHash(activity.hashCode());
            }
            startedActivities.remove(activity);
        }
    }
}
