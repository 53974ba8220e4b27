/*
 * Base class for one ad unit that tracks its load, show, click and expiry lifecycle and reports
 * each step as an analytics event through StatAgent. A load begins with startLoadWithEvent, which
 * clears revenue fields, creates a transaction id and saves the placement, trigger tag and VPN
 * country at that moment; later events read these saved values through buildEventParams, which
 * builds the shared parameters. Show events raise a show counter shared by the whole process and
 * stored through AdCache, and they clear loadedTime, which drives cache-age buckets and expiry. A
 * click registers the ad for Activity lifecycle callbacks so that the next resume can report how
 * long the user was away. Subclasses supply readiness, loading state, platform and ad id.
 */
package ad;

import app.util.Logger;
import app.util.DeviceInfo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.AdManager2;

import app.userprop.UserPropertyUtil;
import app.ads.AdCache;
import app.ads.AdClickHandler;
import app.ad2.AdmobNativeAd;
import ads.banner.AdmobBannerAd;
import ads.banner.AdxBannerAd;
import ad.fullscreen.UnityFullAd;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * 广告基类。
 */
public abstract class BaseAd implements Application.ActivityLifecycleCallbacks {
    /** Base codes of SDK show errors that come as text only (code = base + kind). */
    public static final int ERROR_CODE_APP_NEXT = 10000;
    public static final int ERROR_CODE_CHART_BOOST = 20000;

    /** 事务编号对应的展示调用时间。 */
    protected Map transactionTimes = new HashMap();

    public boolean canShow;

    /**
     * 广告生命周期监听器。
     */
    public AdListener2 listener;

    /**
     * 注册完成回调。
     */
    public AdRegistryListener callback;

    /**
     * 上下文。
     */
    protected Context context;

    protected boolean ready;

    public boolean loading;

    /**
     * 是否在展示后自动加载。
     */
    protected boolean autoLoad = false;

    protected String adSource;

    /**
     * Upper bound for retryCount. onAutoLoadAfterFailed acts only while retryCount is below it, so
     * a value of 0 turns those retries off.
     */
    public int loadRetryCount = 0;

    /**
     * 重试次数。
     */
    public int retryCount = 0;

    /**
     * 加载开始时间。
     */
    private long loadStartTime = 0;

    /**
     * 加载成功时间，单位为毫秒。
     */
    private long loadedTime = 0;


    /**
     * 是否校验 VPN 连接国家。
     */
    private boolean vpnCheckEnabled;

    /**
     * 默认受益。
     */
    protected double defaultPrice;

    /**
     * 广告受益。
     */
    protected double ecmPrice;

    /**
     * VPN 连接国家。
     */
    private String vpnCountry;

    /**
     * Shared by every ad instance and read by AdPlacement.isCapReached. A value of 0 also means
     * the stored total has not been read yet: the first show event reads it from AdCache, then
     * each show or show error adds one and writes the total back.
     */
    static int showCount;
    /**
     * One main-looper Handler shared by all ads, created lazily by initMainHandler or
     * ensureMainHandler. scheduleAutoLoad posts nothing while it is still null.
     */
    protected static volatile Handler mainHandler;
    /**
     * Held weakly so this ad does not keep a finished Activity in memory. Once the Activity is
     * collected, getActivity returns null and isActivityAlive returns false.
     */
    protected WeakReference activityRef;
    private String placementName;

    /** 展示及点击事件对应的广告位。 */
    private String currentPlacement;

    /** 自开始加载起计算的秒数，大于0时有效。 */
    private int delaySeconds;

    /** 广告标题。  */
    private String adTitle;

    /** 广告加载触发点。 */
    private String sourceTag;

    /** 加载时的广告位。 */
    private String loadPlacement;

    /** 广告国家。  */
    private String adCountry;

    /** 货币种类。  */
    private String currencyCode;

    /** 加载时的 VPN 连接国家，用来过滤 VPN 连接国家变化后的广告。 */
    private String connectionCountry;

    /** 事务编号。 */
    private String transactionId = "";

    /** 广告加载触发点。 */
    private String loadTiming;

    /**  精度类型。   */
    private int precisionType;

    /** 发生点击后是否正在等待返回。 */
    private boolean awaitingReturn;

    /**
     * Set only through setDismissed and reported back by isClosed; nothing else in this class
     * writes it.
     */
    private boolean dismissed;

    /** 广告描述。 */
    private String adIdDescription;

    /** 广告时效分钟。 */
    private int expireMinutes = -1;

    /** 最近一次点击时间。 */
    private long clickTime = 0;

    public String describe() {
        return toString();
    }

    /**
     * 获取广告位名称。
     * @return 广告位名称。
     */
    public String getPlacementName() {
        return placementName;
    }

    /**
     * 判定广告是否为全屏广告。
     * @return true=全屏类型广告；false=非全屏类型广告。
     */
    public boolean isFullScreen() {
        return false;
    }

    /**
     * @return true=广告加载完毕，可以展示。false=广告未加载完毕，不能展示。
     */
    public abstract boolean isReadyToShow();

    /**
     * 判断广告是否正处于加载中。
     * @return true=广告正处于加载中；false=未在加载。
     */
    public abstract boolean isLoadingAd();

    public abstract boolean hasCachedAd();

    /**
     * @return 获取广告平台。
     */
    public abstract String getFormatPlatform();

    /**
     * @return 获取广告 ID。
     */
    public abstract String getAdId();

    public boolean isClosed() {
        return dismissed;
    }

    /**
     * Creates the shared Handler only if none exists yet, so repeated calls keep the first one.
     * The body is the same as ensureMainHandler.
     */
    public void initMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Each call replaces the stored reference. Passing null makes getActivity return null.
     */
    public void setActivity(Activity activity) {
        activityRef = new WeakReference(activity);
    }

    /**
     * 广告事件回调。
     * @param listener 广告生命周期监听器。
     */
    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }

    /**
     * 广告注册回调。
     * @param callback 广告注册回调。
     */
    public void setCallback(AdRegistryListener callback) {
        this.callback = callback;
    }

    /**
     * Read by autoLoadAfterShow and autoLoadAfterShowError; it is false by default.
     */
    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * 设置广告货币种类。
     * @param currencyCode 广告货币种类。
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    /**
     * 设置广告预期受益。
     * @param price 广告受益。
     */
    public void setDefaultPrice(String price) {
        // 自动转换字符串为数值形式。
        double value = AdClickHandler.parseDouble(price);
        // Parsed prices below zero are stored as 0: "-1.5" becomes 0, while "0.25" stays 0.25. The
        // value is only reported as default_price in events.
        defaultPrice = Math.max(value, 0);
    }

    /**
     * 设置广告描述。
     * @param adIdDescription 广告描述。
     */
    public void setAdIdDescription(String adIdDescription) {
        this.adIdDescription = adIdDescription;
    }

    /**
     * 设置广告实际受益。
     * @param ecm 广告受益。
     */
    public void setEcmPrice(Double ecm) {
        // A null revenue counts as zero before logging. The log shows the value before clamping,
        // so -0.3 is logged as -0.3 but stored as 0.
        if (ecm == null) {
            ecm = 0.0;
        }

        Logger.warn("setEcmPrice", "ecm: %s, default_price: %s, adInfo: %s",
                ecm, defaultPrice, toString());
        ecmPrice = Math.max(ecm, 0);
    }

    /**
     * 设置广告时效。
     * @param expireMinutes 时效分钟数。
     */
    public void setExpireMinutes(int expireMinutes) {
        // A value of -1 turns expiry off in isExpired; any other value is read as minutes.
        this.expireMinutes = expireMinutes;
    }

    /**
     * 设置是否校验 VPN 连接国家。
     * @param vpnCheckEnabled true=要求展示时的国家与加载时一致; false=不校验国家。
     */
    public void setVpnCheckEnabled(boolean vpnCheckEnabled) {
        this.vpnCheckEnabled = vpnCheckEnabled;
    }

    /**
     * 设置广告触发点标签，用来标记谁启动了广告加载。
     * @param sourceTag 广告触发点标签。
     */
    public void setSourceTag(String sourceTag) {
        this.sourceTag = sourceTag;
    }

    /**
     * 设置秒数，见 {@link #isDelayElapsed()}。
     * @param delaySeconds 秒数，0或负数代表不生效。
     */
    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }

    /**
     * 设置广告标题。
     * @param adTitle 广告标题。
     */
    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    /**
     * 设置广告位名称。
     * @param placementName 广告位名称。
     */
    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    /**
     * 设置收益精度类型。
     * @param precisionType 精度类型。
     */
    public void setPrecisionType(int precisionType) {
        this.precisionType = precisionType;
    }

    /**
     * 设置广告加载失败重试次数。
     * @param loadRetryCount 广告重试次数。
     */
    public void setLoadRetryCount(int loadRetryCount) {
        this.loadRetryCount = loadRetryCount;
    }

    /**
     * 设置广告VPN连接国家。
     * @param vpnCountry VPN连接国家编码。
     */
    public void setVpnCountry(String vpnCountry) {
        this.vpnCountry = vpnCountry;
    }

    /**
     * 发送广告点击事件。
     */
    protected void trackClick() {
        trackEvent("ad_click_all", null);
    }

    /**
     * 发送广告点击事件。
     *
     * @param contentId 内容 ID。
     */
    protected void trackClickWithContent(String contentId) {
        trackEvent("ad_click_all", contentId);
    }

    /**
     * 记录点击时间并发送点击类事件。
     * {@link BaseAd#trackClickWithContent(String)} 和
     * {@link BaseAd#trackClick} 内部调用。
     *
     * @param eventTag 事件标识。
     * @param contentId 内容 ID。
     */
    protected void trackEvent(String eventTag, String contentId) {
        // The click time is the start point for the return_time bucket and also the flag that
        // onActivityResumed checks; it goes back to 0 once the return is handled.
        clickTime = System.currentTimeMillis();
        // Watches the return from the click (onActivityResumed reports it and unregisters).
        Application app = (Application) context.getApplicationContext();
        // Removing before adding keeps a single registration after several clicks. Registering
        // twice would deliver each lifecycle callback twice and report the return twice.
        app.unregisterActivityLifecycleCallbacks(this);
        app.registerActivityLifecycleCallbacks(this);
        // Click events use currentPlacement, the placement saved by the last show call, not the
        // load-time placement. show_ad_count is the shared show total at the moment of the click.
        Map params = buildEventParams(currentPlacement);
        if (!TextUtils.isEmpty(contentId)) {
            params.put("content_id", contentId);
        }
        params.put("show_ad_count", String.valueOf(showCount));
        StatAgent.onEvent(context, eventTag, params);
    }

    /**
     * 发送广告缓存过期事件。
     */
    protected void trackCacheExpired() {
        // expire_time is the age bucket since loadedTime; the placement is the one saved when
        // loading began.
        Map params = buildEventParams(loadPlacement);
        String expireTime = formatExpiryMinutes();
        params.put("expire_time", expireTime);
        StatAgent.onEvent(context, "ad_cache_expired_all", params);
    }

    /**
     * 发送广告加载失败事件。
     *
     * @param code 错误码。
     */
    public void trackLoadFail(String code) {
        trackErrorEvent("ad_load_fail_all", code);
    }

    /**
     * 发送带加载耗时和错误码的事件。
     *
     * @param eventTag 事件标签。
     * @param code 错误码。
     */
    protected void trackErrorEvent(String eventTag, String code) {
        Map params = buildEventParams(loadPlacement);
        // Measures time since the last load start. With loadStartTime still 0 (no load begun), the
        // difference is the whole clock value and falls in the last bucket.
        String costTime = formatElapsedSeconds(System.currentTimeMillis(), loadStartTime);
        params.put("cost_time", costTime);
        params.put("error_code", code);

        StatAgent.onEvent(context, eventTag, params);
    }

    /**
     * 开始一次加载并发送加载事件。
     *
     * @see #trackLoaded()
     */
    protected void trackLoadStart() {
        startLoadWithEvent("ad_load_all");
    }

    /**
     * 开始一次加载：重置状态、生成事务编号、记录加载时的广告位、触发点和 VPN 国家，
     * 然后发送事件。
     *
     * @param eventTag 事件标签。
     *
     * @see #trackLoaded()
     */
    protected void startLoadWithEvent(String eventTag) {
        // Revenue, country, currency and precision are cleared first so values from the previous
        // ad do not carry into this load's events.
        resetState();
        loadStartTime = System.currentTimeMillis();
        loadedTime = 0;
        // A new id is made for each load. It is sent as transaction_id in every later event and is
        // the key that isTransactionTimedOut looks up.
        transactionId = createTransactionId(loadStartTime);
        // These assignments save the placement, trigger tag and VPN country as they are at load
        // time. Later setter calls only affect events that read the live fields, placementName and
        // vpnCountry.
        loadPlacement = placementName;
        loadTiming = sourceTag;
        connectionCountry = vpnCountry;
        Map params = buildEventParams(loadPlacement);
        StatAgent.onEvent(context, eventTag, params);
        // Clearing after the event drops any pending show-invoke time left from the previous
        // transaction.
        transactionTimes.clear();
    }

    /**
     * 对展示过的广告，若开启自动加载，则通知监听器并重新加载。
     * @param ad 广告。
     */
    public void autoLoadAfterShow(BaseAd ad) {
        // Only when auto loading is on: the listener receives onAutoLoad with the given ad, the
        // trigger tag is set so the next load event is labelled with it, and the shared Handler is
        // created if missing.
        if (autoLoad) {
            AdListener2 listener = this.listener;
            if (listener != null) {
                listener.onAutoLoad(ad);
            }
            setSourceTag("auto_load_after_show");
            ensureMainHandler();
        }
    }

    /**
     * 加载失败后，在重试次数内重新加载。
     * @param ad 广告。
     */
    public void onAutoLoadAfterFailed(BaseAd ad) {
        // retryCount counts retries already granted. With loadRetryCount 2, the first two failures
        // raise it to 1 and then 2 and tag the next load, and a third failure does nothing.
        if (retryCount < loadRetryCount) {
            retryCount++;
            setSourceTag("auto_load_after_failed");
            ensureMainHandler();
        }
    }

    /**
     * 发送广告加载成功事件。
     */
    public void trackLoaded() {
        trackLoadedEvent("ad_loaded_all");
    }

    /**
     * 展示出错后，若开启自动加载，则通知监听器并重新加载。
     * @param ad 广告。
     */
    public void autoLoadAfterShowError(BaseAd ad) {
        // Same steps as autoLoadAfterShow, with a trigger tag that marks a show error.
        if (autoLoad) {
            AdListener2 listener = this.listener;
            if (listener != null) {
                listener.onAutoLoad(ad);
            }
            setSourceTag("auto_load_after_show_error");
            ensureMainHandler();
        }
    }

    /**
     * 记录加载成功时间并发送带加载耗时的事件。
     *
     * @param eventTag 事件标签。
     *
     * @see #trackLoaded()
     */
    protected void trackLoadedEvent(String eventTag) {
        // loadedTime marks the start of the cache age. It stays set until a show, show error or
        // reshow event clears it to 0.
        loadedTime = System.currentTimeMillis();
        Map params = buildEventParams(loadPlacement);
        String costTime = formatElapsedSeconds(loadedTime, loadStartTime);
        params.put("cost_time", costTime);
        StatAgent.onEvent(context, eventTag, params);
        transactionTimes.clear();
    }

    /**
     * Called only from startLoadWithEvent. After it runs, events send ad_country as the text null,
     * and currency_code as an empty value until setCurrencyCode is called.
     */
    private void resetState() {
        ecmPrice = 0;
        adCountry = "";
        currencyCode = "";
        precisionType = 0;
    }

    /**
     * 发送广告再次展示成功事件。
     */
    protected void trackReshowSuccess() {
        Map params = buildEventParams(placementName);
        params.put("cache_time", formatCacheTime());
        StatAgent.onEvent(context, "ad_reshow_success_all", params);
        // Reset so that later cache_time and expiry checks no longer count from this load.
        loadedTime = 0;
    }

    public Activity getActivity() {
        // Returns the Activity only while the weak reference still holds it. It returns null if
        // none was set or the Activity was collected.
        if (isActivityAlive()) {
            return (Activity) activityRef.get();
        }

        return null;
    }

    /**
     * 累加展示次数并发送广告展示出错事件。
     *
     * @param code 错误码。
     * @param errorMessage 错误信息。
     */
    protected void trackShowError(int code, String errorMessage) {
        // A show error also counts toward the show cap. The stored total is read only while the
        // counter is 0, then incremented and saved, so a stored 7 becomes 8.
        if (showCount == 0) {
            showCount = AdCache.getShowTimes(context);
        }
        AdCache.setShowTimes(context, ++showCount);

        // Saved here so that later click and return events are tagged with the placement that was
        // being shown.
        currentPlacement = placementName;

        Map params = buildEventParams(currentPlacement);
        params.put("error_code", String.valueOf(code));
        params.put("error_msg", errorMessage);
        params.put("cache_time", formatCacheTime());
        StatAgent.onEvent(context, "ad_show_error_all", params);
        loadedTime = 0;
    }

    /**
     * 发送广告展示失败事件及原因。
     */
    public void trackShowFail(boolean occupied) {
        // 广告启动流程已经触发，则发数据。
        if (loadStartTime > 0) {
            // Sent only after some load has started. The reason is the first match in the order
            // loading, expired, occupied, others, so an ad that is both loading and expired
            // reports loading.
            Map params = buildEventParams(placementName);

            // 广告正在加载。
            if (isLoadingAd()) {
                params.put("show_fail_reason", "loading");
            }
            // 广告过期。
            else if (isExpired()) {
                params.put("show_fail_reason", "expired");
            }
            // 被占用。
            else if (occupied) {
                params.put("show_fail_reason", "occupied");
            }
            // 其他原因。
            else {
                params.put("show_fail_reason", "others");
            }

            StatAgent.onEvent(context, "ad_show_fail_all", params);
        }
    }

    /**
     * 广告时效判定。
     *
     * @return true=广告已经过期, false=广告有效。
     */
    protected boolean isExpired() {
        // Expiry is off when expireMinutes is -1 or no successful load is recorded. With 60
        // minutes, the ad expires once more than 3,600,000 ms have passed since loadedTime; the
        // 1000L makes the last multiplication use long arithmetic.
        return expireMinutes != -1 && loadedTime != 0 &&
                System.currentTimeMillis() - loadedTime > expireMinutes * 60 * 1000L;
    }

    /**
     * 发送广告展示调用事件，并记录本次事务的调用时间。
     */
    protected void trackShowInvoke() {
        // Sets the placement used by the success and click events that follow.
        currentPlacement = placementName;

        Map params = buildEventParams(currentPlacement);
        params.put("cache_time", formatCacheTime());
        StatAgent.onEvent(context, "ad_show_invoke_all", params);
        // Only the current transaction's invoke time is kept, so isTransactionTimedOut always
        // measures from the latest invoke.
        transactionTimes.clear();
        transactionTimes.put(transactionId, System.currentTimeMillis());
    }

    /**
     * 获取广告 ID 描述。
     * @return 广告 ID 描述。
     */
    public String getAdIdDescription() {
        return adIdDescription;
    }

    /**
     * 发送带自定义属性的广告展示调用事件，并记录本次事务的调用时间。
     *
     * @param extras 自定义属性表，为空时同 {@link #trackShowInvoke()}。
     */
    protected void trackShowInvokeWithExtras(Map extras) {
        // A null map falls back to the plain variant. Otherwise the extras are added last and
        // overwrite any common keys with the same name.
        if (extras == null) {
            trackShowInvoke();
            return;
        }

        currentPlacement = placementName;

        Map params = buildEventParams(currentPlacement);
        params.put("cache_time", formatCacheTime());

        params.putAll(extras);
        StatAgent.onEvent(context, "ad_show_invoke_all", params);

        transactionTimes.clear();
        transactionTimes.put(transactionId, System.currentTimeMillis());
    }

    /**
     * 发送广告展示成功事件。
     */
    protected void trackShowSuccess() {
        trackShowSuccessWithContent(null);
    }

    /**
     * 发送广告展示成功事件。
     *
     * @param contentId 内容 ID。
     */
    protected void trackShowSuccessWithContent(String contentId) {
        trackShowEvent("ad_show_success_all", contentId);
    }

    /**
     * 累加展示次数并发送展示类事件。
     *
     * @param eventTag 事件标识。
     * @param contentId 内容 ID。
     */
    protected void trackShowEvent(String eventTag, String contentId) {
        // Same counter steps as trackShowError: the stored total is read only while the shared
        // counter is 0, then incremented and saved.
        if (showCount == 0) {
            showCount = AdCache.getShowTimes(context);
        }
        AdCache.setShowTimes(context, ++showCount);

        currentPlacement = placementName;

        Map params = buildEventParams(currentPlacement);
        params.put("cache_time", formatCacheTime());
        if (!TextUtils.isEmpty(contentId)) {
            params.put("content_id", contentId);
        }

        StatAgent.onEvent(context, eventTag, params);
        // Clearing loadedTime ends this cache. isExpired then returns false, and later cache_time
        // values read >120m until another load succeeds.
        loadedTime = 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * Any destroyed Activity ends the watch that trackEvent started.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * For banner and native ads, awaitingReturn is set either by onActivityStopped, when the app
     * went to the background, or by the first resume here, which then returns. Only a resume that
     * finds it already set goes on to report the return.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // 横幅和原生广告未处于等待返回状态时，只做标记。
        if ((this instanceof AdmobBannerAd ||
                this instanceof AdxBannerAd ||
                this instanceof AdmobNativeAd) && !awaitingReturn) {
            awaitingReturn = true;
            return;
        }

        // return_time is reported only when a click was recorded.
        if (clickTime > 0) {
            reportClickReturn();
        }

        // Unity 全屏广告未发生点击时不处理。
        if (this instanceof UnityFullAd && clickTime == 0) {
            return;
        }

        // 非 Unity 全屏广告注销生命周期回调。
        if (!(this instanceof UnityFullAd)) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
        }

        // Clearing both marks means a later resume without a new click reports nothing. Unity
        // full-screen ads stay registered and wait for their next click.
        clickTime = 0;
        awaitingReturn = false;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // awaitingReturn is set only when no Activity of the app is started, that is, when the app
        // has gone to the background, for example after a click opened another app.
        if (!AdConfigManager.getInstance(context).isAnyActivityStarted()) {
            awaitingReturn = true;
        }

    }

    /**
     * return_time is the bucket of time from the recorded click to this resume, tagged with the
     * placement of the last show.
     */
    private void reportClickReturn() {
        long returnTime = System.currentTimeMillis();
        Map params = buildEventParams(currentPlacement);
        params.put("return_time", formatElapsedSeconds(returnTime, clickTime));
        StatAgent.onEvent(context, "ad_click_return_app_all", params);
    }

    /**
     * Buckets whole minutes since loadedTime, and integer division truncates: 90 seconds is 1
     * minute and gives 1-2m, and 4 min 59 s gives 4-5m. With loadedTime 0 the age is the whole
     * clock value and lands in >120m.
     */
    private String formatCacheTime() {
        long current = System.currentTimeMillis();
        long cacheTime = (current - loadedTime) / 1000 / 60;
        if (cacheTime < 1) {
            return "<1m";
        }

        if (cacheTime < 2) {
            return "1-2m";
        }

        if (cacheTime < 3) {
            return "2-3m";
        }

        if (cacheTime < 4) {
            return "3-4m";
        }

        if (cacheTime < 5) {
            return "4-5m";
        }

        if (cacheTime < 15) {
            return "5-15m";
        }

        if (cacheTime < 30) {
            return "15-30m";
        }

        if (cacheTime < 60) {
            return "30-60m";
        }

        if (cacheTime < 120) {
            return "60-120m";
        }

        return ">120m";
    }

    /**
     * Buckets whole seconds between two millisecond times: 3,400 ms gives 3, which maps to 3-4s. A
     * negative difference gives <1s, and every value from 14 seconds up returns the final label.
     */
    private String formatElapsedSeconds(long current, long last) {
        long costTime = (current - last) / 1000;
        if (costTime < 1) {
            return "<1s";
        }

        if (costTime < 2) {
            return "1-2s";
        }

        if (costTime < 3) {
            return "2-3s";
        }

        if (costTime < 4) {
            return "3-4s";
        }

        if (costTime < 5) {
            return "4-5s";
        }

        if (costTime < 6) {
            return "5-6s";
        }

        if (costTime < 7) {
            return "6-7s";
        }

        if (costTime < 8) {
            return "7-8s";
        }

        if (costTime < 9) {
            return "8-9s";
        }

        if (costTime < 10) {
            return "9-10s";
        }

        if (costTime < 11) {
            return "10-11s";
        }

        if (costTime < 12) {
            return "11-12s";
        }

        if (costTime < 13) {
            return "12-13s";
        }

        if (costTime < 14) {
            return "13-14s";
        }

        return ">15s";
    }

    /**
     * Buckets minutes since loadedTime for cache-expired events: 72 minutes gives 70-75m, and
     * every value from 110 minutes up returns the final label.
     */
    private String formatExpiryMinutes() {
        long current = System.currentTimeMillis();
        long cacheTime = (current - loadedTime) / 1000 / 60;
        if (cacheTime < 60) {
            return "<60m";
        }

        if (cacheTime < 65) {
            return "60-65m";
        }

        if (cacheTime < 70) {
            return "65-70m";
        }

        if (cacheTime < 75) {
            return "70-75m";
        }

        if (cacheTime < 80) {
            return "75-80m";
        }

        if (cacheTime < 90) {
            return "80-90m";
        }

        if (cacheTime < 100) {
            return "90-100m";
        }

        if (cacheTime < 110) {
            return "100-110m";
        }

        return ">120m";
    }

    /**
     * 判定广告活动是否存在。
     * @return true=广告活动存在；false=广告活动销毁。
     */
    protected boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * Only when the check is on, compares the VPN country saved at load with the current one.
     * Loaded under US and now DE gives true; both empty gives false.
     */
    public boolean isCountryChanged() {
        if (vpnCheckEnabled) {
            if (TextUtils.isEmpty(connectionCountry) &&
                    TextUtils.isEmpty(vpnCountry)) {
                return false;
            } else {
                return !TextUtils.equals(connectionCountry, vpnCountry);
            }
        }

        return false;
    }

    /**
     * Hashes a device property, the ad id, the load time and a random UUID, so two loads in the
     * same millisecond still get different ids. Any exception yields null, which is then sent as
     * transaction_id and used as the map key.
     */
    private String createTransactionId(long currentTime) {
        try {
            String oaid = UserPropertyUtil.getProperty(context, "device_oa_id");
            String uuid = UUID.randomUUID().toString();
            return DeviceInfo.sha1(oaid + getAdId() + currentTime + uuid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 构建事件公共参数。
     */
    private Map buildEventParams(String placement) {
        // Shared parameters for every event. Optional ones are left out when empty, while
        // ad_country and vps_country are always present.
        Map params = new HashMap();
        params.put("ad_id", getAdId());
        params.put("format_platform", getFormatPlatform());

        // 广告位置。
        if (!TextUtils.isEmpty(placement)) {
            params.put("placement", placement);
        }

        // 广告加载点。
        if (!TextUtils.isEmpty(loadTiming)) {
            params.put("load_timing", loadTiming);
        }

        // 广告描述。
        if (!TextUtils.isEmpty(adIdDescription)) {
            params.put("ad_id_description", adIdDescription);
        }

        // 事务id。
        params.put("transaction_id", transactionId);

        // 重试次数。
        params.put("retry_count", String.valueOf(retryCount));

        // 网络信息。
        params.put("network_status", DeviceInfo.getNetworkInfo(context));

        // vpn连接国家。
        if (!TextUtils.isEmpty(vpnCountry)) {
            params.put("vpn_country", vpnCountry);
        }

        // 服务器连接国家。
        // The VPS country is not known here; the parameter is always the text "null".
        params.put("vps_country", "null");

        // 广告投放国家。
        if (TextUtils.isEmpty(adCountry)) {
            params.put("ad_country", "null");
        } else {
            params.put("ad_country", adCountry);
        }

        // 计算受益。
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        // Locale.US symbols force a dot as the decimal separator, and the pattern prints up to 15
        // fraction digits with no exponent. So 0.0000012 is sent as 0.0000012 rather than 1.2E-6,
        // while default_price keeps String.valueOf formatting.
        DecimalFormat formatter = new DecimalFormat("#.###############", symbols);
        params.put("default_price", String.valueOf(defaultPrice));
        params.put("ecm", formatter.format(ecmPrice));

        // 精度。
        if (getAdNetworkTypes().contains(getFormatPlatform())) {
            // Admob and Adx formats send both currency and precision, tradplus_mediation sends
            // only precision, and other platforms send neither.
            params.put("currency_code", currencyCode);
            params.put("precision_type", String.valueOf(precisionType));
        } else if ("tradplus_mediation".equals(getFormatPlatform())) {
            params.put("precision_type", String.valueOf(precisionType));
        }

        return params;
    }

    /**
     * Builds a new list of platform names on each call; it is used only for the contains check in
     * buildEventParams.
     */
    private ArrayList getAdNetworkTypes() {
        String[] types = {
                "open_admob",
                "native_admob",
                "banner_admob",
                "full_admob",
                "reward_video_admob",
                "reward_interstitial_admob",
                "banner_adx",
                "native_adx",
                "full_adx"
        };
        return new ArrayList(Arrays.asList(types));
    }

    public boolean isFullScreenPlaceholder() {
        return false;
    }

    /**
     * 自开始加载起是否已经过了 delaySeconds 秒。
     * @return true=已过且 delaySeconds 大于0；false=其他情况。
     */
    public boolean isDelayElapsed() {
        // True once delaySeconds have passed since the last load start: a delay of 5 with a load
        // begun 6 s ago gives true. If no load has started, loadStartTime is 0, so any positive
        // delay counts as passed.
        return delaySeconds > 0 && System.currentTimeMillis() - loadStartTime >= delaySeconds * 1000L;
    }

    @Override
    public String toString() {
        // Null fields appear as the text null in the result.
        String display = adTitle;
        display += " / " + getPlacementName();
        display += " / " + getFormatPlatform();
        display += " / id = " + getAdId();
        display += " / " + (getAdIdDescription());

        return display;
    }

    /**
     * 判断广告在指定国家是否可以展示。
     * @param country 指定展示广告的国家, 如US。
     * @return true=可以展示;false=不能展示。
     */
    public boolean canShow(String country) {
        // An ad that is not ready is never showable. With the VPN check on, the requested country
        // must equal the load-time country, and both being empty is also accepted: loaded under
        // US, canShow("US") is true and canShow("DE") is false. Without the check, readiness alone
        // decides.
        if (!isReadyToShow()) {
            return false;
        }

        if (vpnCheckEnabled) {
            // 加载时国家和指定国家均为空。
            if (TextUtils.isEmpty(connectionCountry) &&
                    TextUtils.isEmpty(country)) {
                return true;
            }
            // 指定国家须与加载时国家一致。
            else {
                return TextUtils.equals(connectionCountry, country);
            }
        }

        return true;
    }

    protected boolean isTransactionTimedOut() {
        // Timed out when the latest show invoke for the current transaction is more than 120,000
        // ms old. If no invoke is recorded, or a new load has cleared the map, the result is
        // false.
        if (transactionTimes.containsKey(transactionId)) {
            Long showInvokeTime = (Long) transactionTimes.get(transactionId);
            if (showInvokeTime == null) {
                return false;
            }
            long time = System.currentTimeMillis() - showInvokeTime;
            // 事务两分钟超时。
            return time > 2 * 60 * 1000;
        }

        return false;
    }

    public void ensureMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * 延迟调度一次加载。
     * @param force true=不论当前状态都调度; false=仅在广告未就绪且未在加载时调度。
     * @param delay 时延毫秒数。
     * @param relatedCheck true=若相关广告中已有可展示的，则不加载。
     */
    public void scheduleAutoLoad(boolean force, long delay, boolean relatedCheck) {
        // 广告已就绪或正在加载。
        if (!force && (isReadyToShow() || isLoadingAd())) {
            // Unless forced, an ad that is already ready or loading is not scheduled again.
            return;
        }

        // 主线程 Handler 尚未创建。
        if (mainHandler == null) {
            // Without the shared Handler nothing is posted, so initMainHandler or
            // ensureMainHandler must run first.
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // 若相关广告中已有可展示的，则本轮不进行加载。
                if (relatedCheck) {
                    // Related ads are looked up by this ad's trigger tag when the task runs, and
                    // each is checked against this ad's current VPN country. The first showable
                    // one ends the task.
                    List ads = AdManager2.getRelatedAds(sourceTag, BaseAd.this);
                    for (Object ad : ads) {
                        if (((BaseAd) ad).canShow(getVpnCountry(BaseAd.this))) {
                            return;
                        }
                    }
                }

                // 强制加载。
                if (force) {
                    initMainHandler();
                }
                // 条件性预加载。
                else if (!isReadyToShow() && !isLoadingAd()) {
                    ensureMainHandler();
                }
            }
        };
        // The task runs on the main looper after the given milliseconds, and it checks readiness
        // and loading state again at that point, since they may have changed.
        mainHandler.postDelayed(task, delay);
    }

    /**
     * Static accessor that the anonymous task in scheduleAutoLoad uses to read this ad's VPN
     * country.
     */
    static String getVpnCountry(BaseAd ad) {
        return ad.vpnCountry;
    }

    static String getSourceTag(BaseAd ad) {
        return  ad.sourceTag;
    }
}
