/*
 * Sets up the Adjust SDK on app types that pass AppTypeUtil.isProTier, turns the attribution it
 * reports into user properties and a StatAgent event, and sends Adjust events only for devices
 * classified as non-organic. initByApplication leads to initAdjust, which registers an attribution
 * listener; that listener calls statAttribution and then records the init flag in the key-value
 * store. statAttribution refills the shared static attributionParams map, stores the non-organic
 * flag and sends "adjust_getAttribution" once the adid has been read asynchronously. onActivate
 * can send that same map again and then clears it. trackEventWithRevenue reads the stored
 * non-organic flag to decide whether an event goes out.
 */
package app.util2;

import app.network.StringIds;
import app.userprop.UserPropertyUtil;
import app.util.KvStoreHolder;
import app.util.Logger;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.stat.StatAgent;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AdjustUtil {

    private static final String TAG = "AcuAdjustUtil";
    /**
     * Key-value store key for the init flag; only the attribution listener writes it, after
     * statAttribution has run.
     */
    private static final String ADJUST_INITED = "adjust_inited";
    // 非 组织量 状态信息
    private static final String NON_ORGANIC_STATUS = "adjust_non_organic_status";

    /**
     * Raw map of string keys to string values, null until the first attribution callback.
     * statAttribution clears and refills it, its adid callback adds "appsflyer_id", and onActivate
     * sends it again and then empties it.
     */
    private static Map attributionParams;

    static Map getAttributionParams() {
        return attributionParams;
    }

    /**
     * Sends the held attribution event a second time only if an attribution callback has already
     * filled the map. Clearing it afterwards means a second onActivate finds it empty and only
     * logs. If attribution has not arrived yet, statAttribution sends the event itself when it
     * does.
     */
    public static void onActivate(Context context) {
        Logger.info(TAG, "activateSuccess");
        if (!AppTypeUtil.isProTier(context)) {
            Log.w(TAG, "Adjust SDK Not Enable!");
            return;
        }
        if (attributionParams != null && !attributionParams.isEmpty()) {
            Logger.info(TAG, "need stat adjust_getAttribution again");
            StatAgent.onEvent(context, "adjust_getAttribution", attributionParams);
            attributionParams.clear();
        } else {
            Logger.info(TAG, "activate success before adjust init success, nothing to do");
        }
    }

    /**
     * 初始化 Adjust
     *
     * @param application       应用
     * @param externalDeviceID  自定义设备 ID null 或空字符串为默认值
     */
    public static void initByApplication(Application application, String externalDeviceID) {
        Logger.info(TAG, "initByApplication: ");

        if (!AppTypeUtil.isProTier(application)) {
            Log.w(TAG, "Adjust SDK Not Enable!");
            return;
        }

        if (application == null) {
            return;
        }
        Context context = application.getApplicationContext();

        initAdjust(context, externalDeviceID);
    }

    private static void initAdjust(Context context, String externalDeviceID) {
        if (context == null) {
            return;
        }

        // The app token comes from a string resource; an empty token skips SDK setup entirely, so
        // the init flag is never set.
        String appToken = context.getString(StringIds.adjust_app_token);
        Logger.info(TAG, "appToken: " + appToken);
        if (TextUtils.isEmpty(appToken)) {
            return;
        }

        String environment;
        LogLevel logLevel = LogLevel.WARN;
        // Builds that are debug-loggable report to the sandbox environment with verbose SDK
        // logging; all others report to production at WARN level.
        if (Logger.isLoggable(Log.DEBUG)) {
            environment = AdjustConfig.ENVIRONMENT_SANDBOX;
            logLevel = LogLevel.VERBOSE;
        } else {
            environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        }
        Logger.info(TAG, "environment: " + environment);
        Logger.info(TAG, "logLevel: " + logLevel.name());

        // Taken before the SDK is initialized, so the listener measures wall-clock time to the
        // attribution callback; a clock moved backwards (begin 1500, now 1000 gives -500) is
        // clamped to 0.
        final long beginTime = System.currentTimeMillis();
        AdjustConfig config = new AdjustConfig(context, appToken, environment);
        config.setLogLevel(logLevel);
        // 归因回调时统计归因信息并标记已初始化
        config.setOnAttributionChangedListener(attribution -> {
            Logger.info(TAG, "onAttributionChanged");
            // 格式化耗时
            long costTime = System.currentTimeMillis() - beginTime;
            if (costTime < 0) {
                costTime = 0;
            }
            Logger.info(TAG, "cost_time: " + costTime);

            // The elapsed milliseconds go in as statAttribution's third argument and end up under
            // "cost_time". Because statAttribution writes the non-organic flag synchronously
            // before markAdjustInited runs, isAdjustInited returning true means that flag is
            // already stored.
            statAttribution(context, attribution, costTime);

            markAdjustInited(context);
        });

        // Null or an empty string leaves the SDK's default device identification in place.
        if (!TextUtils.isEmpty(externalDeviceID)) {
            Logger.info(TAG, "externalDeviceId: " + externalDeviceID);
            config.setExternalDeviceId(externalDeviceID);
        }
        // Called after every config setter, since the config is handed over here; the listener
        // runs later, each time the SDK reports an attribution change.
        Adjust.initSdk(config);
    }


    // 判断 Adjust 是否已初始化
    public static boolean isAdjustInited(Context context) {
        boolean isInited = false;
        if (context == null) {
            return false;
        }
        isInited = KvStoreHolder.getKvStore(context).decodeBool(ADJUST_INITED, false);
        return isInited;
    }

    // onAttributionChangedListener 回调时标记 Adjust 初始化成功状态
    private static void markAdjustInited(Context context) {
        if (context == null) {
            return;
        }
        KvStoreHolder.getKvStore(context).encode(ADJUST_INITED, true);
    }

    // 标记为 非 组织量 状态
    private static void markNonOrganic(Context context) {
        if (context == null) {
            return;
        }
        KvStoreHolder.getKvStore(context).encode(NON_ORGANIC_STATUS, true);
    }

    // 判断是否为 非 组织量
    public static boolean isNonOrganic(Context context) {
        boolean isNonOrganic = false;
        if (context == null) {
            return false;
        }
        isNonOrganic = KvStoreHolder.getKvStore(context).decodeBool(NON_ORGANIC_STATUS, false);
        return isNonOrganic;
    }

    // 去掉 campaign 中形如 (123) 的括号数字标志
    private static String stripCampaignId(String campaign) {
        String value = campaign;
        if (!TextUtils.isEmpty(campaign)) {
            String regex = "\\(\\d+\\)";
            {
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(value);
                String matchResult = null;
                while (matcher.find()) {
                    matchResult = matcher.group();
                }
                Logger.info(TAG, "pattern : campaign matcher group: " + matchResult);
                if (!TextUtils.isEmpty(matchResult)) {
                    value = value.replace(matchResult, "").trim();
                    Logger.info(TAG, "pattern : campaign result: " + value);
                }
            }
        }

        return value;
    }

    /**
     * Each callback starts from an emptied map, so no field from an earlier attribution survives.
     * The third parameter holds the elapsed milliseconds computed in initAdjust, not a start time.
     */
    private static void statAttribution(Context context, AdjustAttribution attribution, long beginTime) {
        Logger.debug(TAG, "statAdjustAttribution: " + attribution);
        Logger.debug(TAG, "cost_time: " + beginTime);
        if (context == null || attribution == null) {
            return;
        }

        if (attributionParams == null) {
            attributionParams = new HashMap();
        } else {
            attributionParams.clear();
        }

        // 归因
        String network = attribution.network; // 获取渠道
        Logger.info(TAG, "network(media_source): " + network);
        UserPropertyUtil.reportProperty(context, "media_source", network);
        attributionParams.put("media_source", network);

        String campaign = attribution.campaign;
        Logger.info(TAG, "campaign: " + campaign);
        // The user property gets the campaign with its bracketed number removed, while the stat
        // map keeps the raw campaign string.
        UserPropertyUtil.reportProperty(context, "campaign", stripCampaignId(campaign));
        attributionParams.put("campaign", campaign);

        String adgroup = attribution.adgroup;
        Logger.info(TAG, "adgroup: " + adgroup);
        attributionParams.put("adgroup", adgroup);

        String creative = attribution.creative;
        Logger.info(TAG, "creative: " + creative);
        attributionParams.put("creative", creative);

        // 区分 组织量 状态
        boolean isNonOrganic = false; // 是否为 非 组织量
        // network 为空或为以下取值时视为组织量，否则为非组织量
        if (!TextUtils.isEmpty(network) && !"Imported Devices".equalsIgnoreCase(network)
                && !"Untrusted Devices".equalsIgnoreCase(network) && !"Organic".equalsIgnoreCase(network)
                && !"No User Consent".equalsIgnoreCase(network) && !"Google Organic Search".equalsIgnoreCase(network)) {
            isNonOrganic = true;
            markNonOrganic(context);
        }
        // The network name decides the classification, compared case-insensitively. An empty
        // network, or one of the five listed names (for example "organic"), counts as "Organic";
        // any other ad network name counts as "Non-organic" and sets the stored flag.
        String af_status = isNonOrganic ? "Non-organic" : "Organic";
        Logger.info(TAG, "af_status: " + af_status);
        UserPropertyUtil.reportProperty(context, "af_status", af_status);
        attributionParams.put("af_status", af_status);

        // Stored as a decimal string, for example "850".
        attributionParams.put("cost_time", beginTime + "");

        // The stat event is sent only inside this asynchronous callback, after the adid has been
        // added under "appsflyer_id", so it always carries that key.
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                Logger.info(TAG, "adid(appsflyer_id): " + adid);
                attributionParams.put("appsflyer_id", adid);
                StatAgent.onEvent(context, "adjust_getAttribution", attributionParams);
            }
        });
    }

    /**
     * Zero revenue and a null currency mean no revenue is attached, and a null transaction ID adds
     * no partner parameter.
     */
    public static void trackEvent(Context context, String eventToken) {
        trackEventWithRevenue(context, eventToken, 0.0, null, null);
    }

    /**
     * An event is sent only when all three hold: the app is pro tier, the stored non-organic flag
     * is true and the token is non-empty. An empty token is rejected with the same "Organic user"
     * warning.
     */
    public static void trackEventWithRevenue(Context context, String eventToken, double revenue, String currency, String transactionId) {
        Logger.info(TAG, "trackEvent: " + eventToken);

        if (!AppTypeUtil.isProTier(context)) {
            Log.w(TAG, "Adjust SDK Not Enable!");
            return;
        }

        // 依据归因来控制用户 trackEvent 打点，组织量用户不触发 Adjust 事件
        if (!isNonOrganic(context) || TextUtils.isEmpty(eventToken)) {
            Logger.warn(TAG, "Organic user no need trackEvent: " + eventToken);
            return;
        }

        AdjustEvent event = new AdjustEvent(eventToken);
        // Revenue is attached only when it is positive and a currency is present; for example,
        // 0.99 with "USD" sets revenue, while 0.99 with a null currency sends a plain event.
        if (revenue > 0 && !TextUtils.isEmpty(currency)) {
            event.setRevenue(revenue, currency);
        }
        if (!TextUtils.isEmpty(transactionId)) {
            event.addPartnerParameter("transaction_id", transactionId);
        }
        Adjust.trackEvent(event);
    }
}
