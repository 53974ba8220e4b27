/*
 * Shows a home-screen native ad built from the remote "home_ad_config" JSON rather than from an ad
 * network. ensureMainHandler starts a load: fetchAdConfig picks a weighted random entry on a
 * background executor, or loadContentIdAd picks the entry matching a given content id on the
 * calling thread. parseAdFields fills the shared fields, and loadIconFile and loadImageFile decode
 * cached pictures or post downloads to the main handler. notifyWhenValid reports readiness once
 * isReadyToShow passes. bindAdView wires clicks and counts the impression, and release undoes the
 * wiring.
 */
package app.ad2;

import app.config.RemoteConfigManager;

import app.util.DeviceInfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.SingleExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import ad.AdListenerAdapter;
import ad.BaseAd;
import ad.fullscreen.HomeFullAd;

import app.ads.AdCache;
import app.ads.AdClickHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页原生广告，支持在线配置
 */
public class NativeHomeAd extends CachedNativeAd {
    /**
     * When this package is installed, a click launches it, and fetchAdConfig skips config entries
     * whose package is already installed.
     */
    private String appPkgName;//需要唤起的应用包名或空
    /**
     * File names under the cache "pic" directory; clearStaleCache also reads them to decide which
     * cached pictures to keep.
     */
    private String iconName;//图标的文件名
    private String imageName;//大图的文件名
    /**
     * Target of the click listener; the text after "utm_source" is reported with click events.
     */
    private String clickUrl2;
    /**
     * -1 means the config entry gave no "layout_type".
     */
    public int layoutType;
    /**
     * Start of the current load, used by notifyWhenValid to delay readiness until refreshSeconds
     * have passed.
     */
    private long loadStartTime2;

    /**
     * Each config entry checked in fetchAdConfig overwrites this with its "show_times", so it ends
     * up holding the last entry's value.
     */
    private int showTimes = 2;//最多展示的次数
    private View adView;//广告视图容器
    private volatile boolean loading3 = false;//正在加载广告
    /**
     * True once a config entry has been parsed into the fields; isReadyToShow requires it.
     */
    private volatile boolean ready2 = false;//是否已经获取广告配置
    /**
     * For an uninstalled package, chooses between opening clickUrl2 as a tracking link and opening
     * the app by package name.
     */
    private boolean useTrackUrl = true;
    /**
     * Zero or less disables the minimum-delay logic in notifyWhenValid.
     */
    private int refreshSeconds = 0;//刷新时长
    private boolean useContentId = false;//是否直接拉取指定广告内容
    /**
     * resetState3 does not clear this, so after a load it still holds the last parsed ad's id, and
     * the next fetchAdConfig skips that entry.
     */
    private String contentId;

    /**
     * Uses the weighted random pick path, because useContentId stays false.
     */
    public NativeHomeAd(Context context, String adId) {
        this.context = context;
        this.adSource = adId;
        resetState3();
    }//构造函数

    /**
     * 由contentId发起拉取指定广告内容
     *
     * @param context
     * @param id
     * @param contentId
     */
    public NativeHomeAd(Context context, String id, String contentId) {
        this.context = context;
        this.adSource = id;
        resetState3();
        this.contentId = contentId;
        // Makes ensureMainHandler call loadContentIdAd instead of fetchAdConfig.
        this.useContentId = true;
    }

    /**
     * Shared by the root view and, through touch listeners, by its children. Any exception in the
     * click path is reported as the "track6" event instead of being thrown.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Map<String, String> map = new HashMap<>(8);
            try {
                // Nothing happens, not even the click report, unless there is a package to launch
                // or a URL to open.
                if (TextUtils.isEmpty(appPkgName) && TextUtils.isEmpty(clickUrl2)) {//空url不跳转
                    return;
                }
                trackClickWithContent(contentId);
                map.put("country", DeviceInfo.getRegion(context));
                // "utm_source" has 10 characters, so for "...utm_source=feed&x=1" the reported
                // text is "=feed&x=1", cut to at most 100 characters.
                int index = clickUrl2.indexOf("utm_source");
                if (index >= 0) {
                    String substr = clickUrl2.substring(index + 10);
                    if (substr.length() > 100)
                        substr = substr.substring(0, 100);
                    map.put("ad_click_url", substr);
                }
                StatAgent.onEvent(context, "home_ad_click_track0", map);
                // There are three outcomes: an installed package is launched directly; an
                // uninstalled package goes through AdClickHandler; with no package, clickUrl2 is
                // opened as a plain VIEW intent.
                if (!TextUtils.isEmpty(appPkgName) && AdClickHandler.isInstalled(context, appPkgName)) {
                    Intent packageIntent = context.getPackageManager().getLaunchIntentForPackage(appPkgName);
                    if (packageIntent != null) {
                        // NEW_TASK is added because the view's context may not be an Activity.
                        packageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        v.getContext().startActivity(packageIntent);
                        StatAgent.onEvent(context, "home_ad_click_track1", map);
                    } else {
                        StatAgent.onEvent(context, "home_ad_click_track2", map);
                    }
                } else if (!TextUtils.isEmpty(appPkgName)) {
                    StatAgent.onEvent(context, "home_ad_click_track3", map);
                    if (useTrackUrl) {
                        AdClickHandler.openTrackUrl(context, clickUrl2);
                    } else {
                        AdClickHandler.openApp(context, appPkgName);
                    }
                } else {
                    StatAgent.onEvent(context, "home_ad_click_track4", map);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl2));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                    StatAgent.onEvent(context, "home_ad_click_track5", map);
                }
                // The listener is told only after the target was opened without an exception.
                if (listener != null) {
                    listener.onAdClicked();
                }
            } catch (Exception event) {
                StatAgent.onEvent(context, "home_ad_click_track6", map);
            }
        }
    };//跳转事件

    /**
     * 删除不相关的图片
     */
    private void clearStaleCache(JSONObject json) {
        // Merges the ad arrays under every key of the config, not only the current placement, so
        // pictures of other placements survive.
        final JSONArray jsonArray = new JSONArray();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            JSONArray array = json.optJSONArray(keys.next());
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        jsonArray.put(array.get(i));
                    } catch (JSONException e) {
                    }
                }
            }
        }

        // Pictures are only deleted when the directory exists and has files.
        String filepath = context.getCacheDir().getPath() + "/pic/";
        File[] files = new File(filepath).listFiles();
        List<String> validnameArray = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject json2 = jsonArray.getJSONObject(i);
                    String pkgName = json2.optString("app_pkg_name");
                    // Names of ads whose app is installed are left out, so their cached pictures
                    // count as stale and get deleted.
                    if (TextUtils.isEmpty(pkgName) || !AdClickHandler.isInstalled(context, pkgName)) {
                        String iconName = json2.optString("icon_name");
                        String imageName = json2.optString("image_name");
                        if (!TextUtils.isEmpty(iconName) && validnameArray.indexOf(iconName) == -1) {
                            validnameArray.add(iconName);
                        }
                        if (!TextUtils.isEmpty(imageName) && validnameArray.indexOf(imageName) == -1) {
                            validnameArray.add(imageName);
                        }
                    }
                } catch (Exception e) {
                }
            }

            for (File file : files) {
                boolean isStale = true;
                String name = file.getName();
                for (String validname : validnameArray) {
                    // This is a substring match, so a file is kept when its name contains any
                    // valid name. If no valid names were collected, every file in the directory is
                    // deleted.
                    if (name.contains(validname)) {//文件名包含有效名称
                        isStale = false;
                        break;
                    }
                }
                if (isStale) {
                    file.delete();
                }
            }
        }
    }

    @Override
    public void initMainHandler() {
        super.initMainHandler();
        // While test mode is on, the previous state is kept and no reload happens.
        if (ready)//false时可重新配置
            return;
        resetState3();//重置状态
        ensureMainHandler();
    }

    @Override
    public boolean hasCachedAd() {
        // Always reports no cache; readiness is judged only by isReadyToShow.
        return false;
    }

    @Override
    public String getAdId() {
        return adSource;
    }

    @Override
    public boolean isReadyToShow() {
        // Test mode bypasses every check below.
        if (ready) {//测试模式
            return true;
        }
        if (isExpired()) {//已经过期
            return false;
        }
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        // Rejects ads that have a big image but no icon when the loaded image is narrower than
        // 0.85 width/height, e.g. 300x400 = 0.75. HomeFullAd instances are exempt.
        if (!(this instanceof HomeFullAd) && TextUtils.isEmpty(iconUrl) && iconLoaded && imageBitmap != null && imageBitmap.getWidth() / (float) imageBitmap.getHeight() < 0.85f){
            return false;
        }

        // iconLoaded is the flag loadImageFile sets after decoding the big image, and imageLoaded
        // is the one loadIconFile sets, so each required URL is matched with the flag of its own
        // loader.
        return ready2 && (TextUtils.isEmpty(imageUrl) || iconLoaded) &&
                (TextUtils.isEmpty(iconUrl) || imageLoaded);
    }//是否可以展示

    @Override
    public boolean isLoadingAd() {
        return this.loading3;
    }//是否正在开始加载广告

    /**
     * 主线程初始化
     */
    @Override
    public void ensureMainHandler() {
        super.ensureMainHandler();
        if (ready)//false时可重新配置
            return;
        // An expired ad is tagged so that the load started below is reported as an automatic
        // reload.
        if (isExpired()) {
            trackCacheExpired();
            setSourceTag("auto_load_after_expired");
        }
        // Once ready2 is true, further calls do nothing until resetState3 clears it, e.g. through
        // the default error listener or initMainHandler.
        if (!ready2) {
            loading3 = true;//防止外界第二次调用初始化
            loadStartTime2 = System.currentTimeMillis();
            // loadContentIdAd runs on this thread, while fetchAdConfig hands its work to
            // SingleExecutor.
            if (useContentId) {
                loadContentIdAd();
            } else {
                fetchAdConfig();//获取广告配置
            }
            trackLoadStart();//上传统计
        }
    }//主线程中初始化加载广告

    /**
     * 重置状态
     */
    private void resetState3() {
        // Leaves contentId, useContentId, refreshSeconds and test mode untouched. Clearing
        // listener here means loadAd installs its default listener again on the next download.
        appPkgName = null;
        iconName = null;
        imageName = null;
        description = null;

        iconBitmap = null;
        imageBitmap = null;
        iconUrl = null;
        imageUrl = null;
        clickUrl = null;
        clickUrl2 = null;
        loading3 = false;
        ready2 = false;

        title = null;

        iconLoaded = false;
        imageLoaded = false;
        layoutType = -1;
        listener = null;
        showTimes = 2;
        useTrackUrl = true;
    }

    private void fetchAdConfig() {
        // Runs on SingleExecutor, so the fields it fills are written off the main thread; loading3
        // is volatile for isLoadingAd readers.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                //超过一天未展示，清空记录的已展示广告
                long lastShowTime = AdCache.getHomeAdShowTimestamp(context);
                long duration = System.currentTimeMillis() - lastShowTime;
                // 86400000 ms is 24 hours without a show; after that, the per-content show counts
                // are cleared.
                if (duration > 86400000L) {
                    AdCache.clearHomeAd(context);
                }
                // Only the online copy is used; without one, no ad is chosen and loading simply
                // ends.
                final JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOnly("home_ad_config");
                if (json != null) {
                    try {
                        clearStaleCache(json);
                        JSONArray jsonArray;
                        // A placement key present in the config overrides the default "home_ad"
                        // list.
                        String placement = getPlacementName();
                        if (!TextUtils.isEmpty(placement) && json.has(placement)) {
                            jsonArray = json.getJSONArray(placement);
                        } else {
                            jsonArray = json.getJSONArray("home_ad");
                        }
                        JSONArray validArray = new JSONArray();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject adJson = jsonArray.getJSONObject(i);
                            final String pkgName = adJson.optString("app_pkg_name");
                            // Entries promoting an already installed app are skipped.
                            if (!TextUtils.isEmpty(pkgName) && AdClickHandler.isInstalled(context, pkgName)) {
                                continue;
                            }
                            String contentId1 = adJson.optString("content_id");
                            showTimes = adJson.optInt("show_times", 2);//默认展现2次
                            // Entries without a content id are never capped; others are capped by
                            // how many times trackShow has counted them.
                            if (TextUtils.isEmpty(contentId1) || AdCache.getInt(context, contentId1) < showTimes) {
                                validArray.put(adJson);
                            }
                        }

                        if (validArray.length() == 0) {//没有有效的广告
                            loading3 = false;
                            return;
                        }

                        // Entries with the current contentId are skipped, so a reload picks a
                        // different ad. useArrayLen totals their "ratio" weights, 100 each by
                        // default.
                        int useArrayLen = 0;
                        JSONArray useArray = new JSONArray();
                        for (int i = 0; i < validArray.length(); i++) {
                            JSONObject adJson = validArray.getJSONObject(i);
                            if (TextUtils.equals(contentId, adJson.optString("content_id"))) continue;
                            useArrayLen += adJson.optInt("ratio",100);
                            useArray.put(adJson);
                        }

                        Random random = new Random(System.currentTimeMillis());
                        int sample = 0;
                        if (useArrayLen > 0) {
                            // sample lies in 0..total-1. If the total is 0, sample stays 0 and,
                            // with a non-empty list, the first entry matches because 0 <= 0.
                            sample = random.nextInt(useArrayLen);
                        }
                        int sum = 0;
                        for (int i = 0; i < useArray.length(); i++) {
                            JSONObject targetJson = useArray.getJSONObject(i);
                            sum += targetJson.optInt("ratio", 100);
                            // Example weights 100 and 50: sample is in 0..149; sums 100 then 150,
                            // so samples 0..100 pick the first entry and 101..149 pick the second.
                            if (sample <= sum) {
                                parseAdFields(targetJson);
                                ready2 = true;
                                // Icon and image are handled independently; each decodes an
                                // existing file at once or posts a download.
                                loadIconFile();
                                loadImageFile();
                                break;
                            }
                        }

                    } catch (Exception e) {
                    }
                }
                // Reached after a pick, after a parse exception, or when the online config is
                // missing; the no-valid-ad case returns earlier after clearing the flag itself.
                loading3 = false;//加载结束标记
            }
        };
        SingleExecutor.getInstance().execute(task);
    }

    /**
     * 加载广告大图
     */
    private void loadImageFile() {
        // Needs both a cache file name and a URL; otherwise the image is simply not part of this
        // ad.
        if (TextUtils.isEmpty(imageName) || TextUtils.isEmpty(imageUrl)) {
            return;
        }

        String filepath = context.getCacheDir().getPath() + "/pic/";
        String imagePath = filepath + imageName;
        File imageFile = new File(imagePath);
        // A cached file is decoded on the current thread and may make the ad ready immediately.
        if (imageFile.exists()) {//文件已存在
            try {
                imageBitmap = BitmapFactory.decodeFile(imagePath);
                iconLoaded = true;
                trackLoaded();
                notifyWhenValid();
            } catch (OutOfMemoryError error) {
                // When decoding runs out of memory the flag stays false, so isReadyToShow fails
                // whenever imageUrl is set.
                iconLoaded = false;
            }
        } else {
            // The directory is created so the download posted next has a place to write. loadAd
            // runs first, making sure a listener exists before the download.
            new File(filepath).mkdirs();
            BaseAd.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                    loadImageToFile(imagePath);
                }
            });
        }
    }//加载广告配图

    /**
     * 加载广告icon
     */
    private void loadIconFile() {
        // Same flow as loadImageFile, but there is no OutOfMemoryError handling around the decode
        // here.
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(iconUrl)) {
            return;
        }

        String filepath = context.getCacheDir().getPath() + "/pic/";
        final String iconPath = filepath + iconName;
        File iconFile = new File(iconPath);
        if (iconFile.exists()) {//文件已存在
            iconBitmap = BitmapFactory.decodeFile(iconPath);
            imageLoaded = true;
            notifyWhenValid();
        } else {
            new File(filepath).mkdirs();
            BaseAd.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadAd();
                    loadIconToFile(iconPath);
                }
            });
        }
    }//加载广告icon

    /**
     * 拉取指定contentId的广告
     */
    private void loadContentIdAd() {
        // Called synchronously from ensureMainHandler, so any config parsing and picture decoding
        // happen on that caller's thread.
        final JSONObject json = RemoteConfigManager.getInstance().getOnlineJsonOnly("home_ad_config");
        if (json != null) {
            try {
                JSONArray jsonArray;
                String placement = getPlacementName();
                if (!TextUtils.isEmpty(placement) && json.has(placement)) {
                    jsonArray = json.getJSONArray(placement);
                } else {
                    jsonArray = json.getJSONArray("home_ad");
                }
                if (useContentId) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject adJson = jsonArray.getJSONObject(i);
                        String contentId = adJson.optString("content_id");
                        // Only the first entry with the requested id is used. If none matches,
                        // ready2 stays false and nothing is reported.
                        if (TextUtils.equals(this.contentId, contentId)) {
                            parseAdFields(adJson);
                            ready2 = true;
                            loadIconFile();
                            loadImageFile();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        loading3 = false;//加载结束标记
    }

    /**
     * 解析广告json
     *
     * @param adJson
     */
    private void parseAdFields(JSONObject adJson) {
        // optString yields an empty string for missing keys, so parsed fields are empty rather
        // than null, unlike after resetState3.
        appPkgName = adJson.optString("app_pkg_name");
        iconName = adJson.optString("icon_name");
        imageName = adJson.optString("image_name");

        title = adJson.optString("ad_name");
        description = adJson.optString("ad_desc");
        iconUrl = adJson.optString("icon_url");
        imageUrl = adJson.optString("image_url");
        clickUrl = adJson.optString("action");
        clickUrl2 = adJson.optString("ad_click");
        contentId = adJson.optString("content_id");
        layoutType = adJson.optInt("layout_type", -1);
        useTrackUrl = adJson.optBoolean("use_track_url", true);
    }

    /**
     * 当大图和icon均加载完毕时，通知外界
     */
    void notifyWhenValid() {
        // Called after each picture finishes, so only the call that sees both required pictures
        // loaded goes on to notify.
        if (isReadyToShow()) {
            if (refreshSeconds > 0) {
                // Example: refreshSeconds 5, and a load that started 2000 ms ago gives a delay of
                // 3000 ms; if 5 s have already passed, readiness is reported right away.
                final long shouldDuration = refreshSeconds * 1000L;
                long duration = System.currentTimeMillis() - loadStartTime2;
                duration = shouldDuration - duration;
                if (duration > 0) {
                    BaseAd.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyAdReady();
                        }
                    }, duration);
                    return;
                }
            }
            notifyAdReady();
        }
    }

    private void notifyAdReady() {
        // Posted to the main handler because callers may run on the executor thread.
        BaseAd.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
                if (callback != null) {
                    callback.onAdUpdated(NativeHomeAd.this);
                }
            }
        });
    }

    /**
     * 绑定ad视图
     *
     * @param view
     */
    public void bindAdView(View view) {
        // Only one root is tracked; binding a new view replaces it without unbinding the old one.
        adView = view;
        adView.setOnClickListener(clickListener);
        // Children keep their own touch handling; they receive the shared click listener only when
        // touched.
        bindTouchListeners(adView);
        // Each bind counts as a show, increasing the per-content count that fetchAdConfig checks.
        trackShow();
    }

    /**
     * 绑定
     *
     * @param view
     */
    private void bindTouchListeners(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int count = parent.getChildCount();
            for (int j = 0; j < count; j++) {
                bindTouchListeners(parent.getChildAt(j));
            }
        }
        // The root already got the click listener in bindAdView.
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The click listener is installed on the first ACTION_DOWN so that the same
                    // gesture's release triggers the ad click.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        view.setOnClickListener(clickListener);
                    }
                    // Returning false leaves the event to the view's normal handling, which
                    // performs the click.
                    return false;
                }
            });
        }
    }

    private void unbindTouchListeners(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            int count = parent.getChildCount();
            for (int j = 0; j < count; j++) {
                unbindTouchListeners(parent.getChildAt(j));
            }
        }
        // The replacement touch listener does nothing, and the children lose their click listener;
        // release clears the root itself.
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }

    /**
     * 展现上报
     */
    private void trackShow() {
        // The show is reported first, and then the local show count for this content id goes up by
        // one.
        trackShowSuccessWithContent(contentId);
        if (!TextUtils.isEmpty(contentId)) {
            int count = AdCache.getInt(context, contentId);
            AdCache.addContentId(context, contentId, count + 1);
        }
        // HomeFullAd instances do not get the impression and registration callbacks here.
        if (!(this instanceof HomeFullAd)) {
            if (listener != null) {
                listener.onAdImpression();
            }
            if (callback != null) {
                callback.onAdRegistered(this);
            }
        }
    }

    public void setTestMode(boolean testMode) {
        // Reuses the inherited ready flag; while it is true, isReadyToShow passes and both init
        // methods return early.
        this.ready = testMode;
    }

    /**
     * Takes effect in notifyWhenValid for loads that finish after the call.
     */
    public void setRefreshSeconds(int refreshSeconds) {
        this.refreshSeconds = refreshSeconds;
    }

    public void release() {
        // Does nothing if no view was bound.
        if (adView != null) {
            adView.setOnClickListener(null);
            unbindTouchListeners(adView);
            adView = null;
        }
    }

    /**
     * 未设置监听时设置默认监听，出错时重置状态
     */
    private void loadAd() {
        // A listener set by the caller is kept; otherwise, a download error resets all ad state so
        // the next ensureMainHandler loads again.
        if (listener == null) {
            setListener(new AdListenerAdapter() {
                @Override
                public void onError() {
                    super.onError();
                    resetState3();
                }
            });
        }
    }

    @Override
    public String getFormatPlatform() {
        return "native_home";
    }
}
