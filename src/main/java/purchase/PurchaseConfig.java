/*
 * Resolves purchase-guide, template and in-app-item configuration strings, trying values from
 * RemoteConfigManager first and falling back to JSON asset files read through EncryptedFileUtils.
 * Three static flags are shared by every method: guideEnabled gates all remote guide and template
 * reads, localDisabled blocks the standard, plus and platinum asset reads, and usingRemoteConfig
 * records which source the last successful guide lookup used. guideEnabled starts false, so
 * initGuideEnabled must run before the guide getters or every remote guide key yields null. The
 * tiered guide getters chain into one another, standard to plus to gold to platinum, so an empty
 * tier falls through to the next.
 */
package purchase;

import app.config.RemoteConfigManager;

import app.util.DeviceInfo;

import app.util.Logger;

import app.vpn.EncryptedFileUtils;

import android.content.Context;
import android.text.TextUtils;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class PurchaseConfig {
    private static final String TAG = "PurchaseConfig";
    /**
     * Keys passed to getOnlineConfig; the IAP key is the only one read without the guideEnabled
     * check.
     */
    private static final String REMOTE_KEY_PURCHASE_GUIDE_ENABLE = "purchase_guide_enable";
    private static final String REMOTE_KEY_TEMPLATE = "purchase_template_config";
    private static final String REMOTE_KEY_GUIDE = "purchase_guide_config";
    private static final String REMOTE_KEY_GUIDE_GOLD = "purchase_guide_gold";
    private static final String REMOTE_KEY_GUIDE_STANDARD = "purchase_guide_standard";
    private static final String REMOTE_KEY_GUIDE_PLUS = "purchase_guide_plus";
    private static final String REMOTE_KEY_GUIDE_PLATINUM = "purchase_guide_platinum";
    private static final String REMOTE_KEY_IAP_ITEMS = "iap_items_and_offers_all";

    /**
     * Asset base names; readLocalConfig adds the config/ folder, an hms_ prefix on HMS devices and
     * the .json suffix.
     */
    private static final String LOCALE_FILE_GUIDE = "purchase_guide_config";
    private static final String LOCALE_FILE_TEMPLATE = "purchase_template_config";
    private static final String LOCALE_FILE_GUIDE_GOLD = "purchase_guide_gold";
    private static final String LOCALE_FILE_GUIDE_STANDARD = "purchase_guide_standard";
    private static final String LOCALE_FILE_GUIDE_PLUS = "purchase_guide_plus";
    private static final String LOCALE_FILE_GUIDE_PLATINUM = "purchase_guide_platinum";
    private static final String LOCALE_FILE_IAP_ITEMS = "iap_items_and_offers_all";

    /**
     * Starts false and is written only by initGuideEnabled.
     */
    private static boolean guideEnabled;
    /**
     * Overwritten by each guide getter that finds a non-empty value; left unchanged when every
     * source is empty, and never touched by getIapItemsConfig.
     */
    private static boolean usingRemoteConfig = false;

    /**
     * Affects only the standard, plus and platinum asset reads; the guide, gold, IAP and template
     * assets still load.
     */
    private static boolean localDisabled;

    /**
     * When isProvider is true, only a remote value equal to "true" in any letter case enables the
     * guide, so a missing or other value disables it; otherwise the guide is always enabled.
     */
    public static void initGuideEnabled(boolean isProvider) {
        if (isProvider) {
            String enableRemote = RemoteConfigManager.getInstance().getOnlineConfig(REMOTE_KEY_PURCHASE_GUIDE_ENABLE,
                    false);
            Logger.info(TAG, "checkIsPurchaseGuideEnable onlineConfig: " + enableRemote);
            guideEnabled = "true".equalsIgnoreCase(enableRemote);
        } else {
            guideEnabled = true;
        }
    }

    /**
     * Tries the remote value, then the asset; the asset result is returned even when null or
     * empty, and in that case the flag keeps its previous value.
     */
    public static String getGuideConfig(Context context) {
        Logger.debug(TAG, "guideConfig: invoke");
        String guideConfig = getRemoteGuideConfig();
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: remote config existed!");
            usingRemoteConfig = true;
            return guideConfig;
        }
        Logger.debug(TAG, "guideConfig: localGuideConfig");
        guideConfig = getLocalGuideConfig(context);
        if (!TextUtils.isEmpty(guideConfig)) {
            usingRemoteConfig = false;
            Logger.info(TAG, "guide: local config existed!");
        }
        return guideConfig;
    }

    /**
     * Four sources in order: remote gold, remote generic guide, local gold, local generic guide.
     * For example, with the guide disabled, no gold asset but a guide asset present, the third
     * step finds nothing and the fourth returns the generic asset with usingRemoteConfig set to
     * false.
     */
    public static String getGuideGoldConfig(Context context) {
        Logger.debug(TAG, "guideGold: invoke");
        String guideConfig;
        guideConfig = getRemoteGuideGoldConfig();
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: remote gold config existed!");
            usingRemoteConfig = true;
            return guideConfig;
        }
        Logger.debug(TAG, "guideGold: remoteGuideConfig");
        guideConfig = getRemoteGuideConfig();
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: remote guide config existed!");
            usingRemoteConfig = true;
            return guideConfig;
        }
        Logger.debug(TAG, "guideGold: localGuideGold");
        guideConfig = getLocalGuideGoldConfig(context);
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: local gold config existed!");
            usingRemoteConfig = false;
            return guideConfig;
        }
        Logger.debug(TAG, "guideGold: localGuideConfig");
        guideConfig = getLocalGuideConfig(context);
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: local guide config existed!");
            usingRemoteConfig = false;
            return guideConfig;
        }
        // Platinum ends the chain and calls no other tier, so the fallbacks cannot loop; its
        // result is returned even when empty.
        return getGuidePlatinumConfig(context);
    }

    /**
     * Last tier of every chain: remote platinum, then the platinum asset, with no further
     * fallback.
     */
    public static String getGuidePlatinumConfig(Context context) {
        Logger.debug(TAG, "guidePlatinum: invoke");
        String guideConfig = getRemoteGuidePlatinumConfig();
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: remote Platinum config existed!");
            usingRemoteConfig = true;
            return guideConfig;
        }
        Logger.debug(TAG, "guidePlatinum: localGuidePlatinum");
        guideConfig = getLocalGuidePlatinumConfig(context);
        if (!TextUtils.isEmpty(guideConfig)) {
            usingRemoteConfig = false;
            Logger.info(TAG, "guide: local Platinum config existed!");
        }
        return guideConfig;
    }

    /**
     * After remote and local plus, falls into the gold chain, which can itself end at platinum.
     */
    public static String getGuidePlusConfig(Context context) {
        Logger.debug(TAG, "guidePlus: invoke");
        String guideConfig = getRemoteGuidePlusConfig();
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: remote Plus config existed!");
            usingRemoteConfig = true;
            return guideConfig;
        }
        Logger.debug(TAG, "guidePlus: localGuidePlus");
        guideConfig = getLocalGuidePlusConfig(context);
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: local Plus config existed!");
            usingRemoteConfig = false;
            return guideConfig;
        }
        return getGuideGoldConfig(context);
    }

    /**
     * Entry point of the longest chain: standard, then plus, gold, generic guide and platinum.
     */
    public static String getGuideStandardConfig(Context context) {
        Logger.debug(TAG, "guideStandard: invoke");
        String guideConfig = getRemoteGuideStandardConfig();
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: remote Standard config existed!");
            usingRemoteConfig = true;
            return guideConfig;
        }
        Logger.debug(TAG, "guideStandard: localGuideStandard");
        guideConfig = getLocalGuideStandardConfig(context);
        if (!TextUtils.isEmpty(guideConfig)) {
            Logger.info(TAG, "guide: local Standard config existed!");
            usingRemoteConfig = false;
            return guideConfig;
        }
        return getGuidePlusConfig(context);
    }

    /**
     * Unlike the guide getters, this ignores guideEnabled and never changes usingRemoteConfig.
     */
    public static String getIapItemsConfig(Context context) {
        String iapConfig = getRemoteIapItemsConfig();
        if (TextUtils.isEmpty(iapConfig)) {
            return getLocalIapItemsConfig(context);
        } else {
            return iapConfig;
        }
    }

    public static boolean isUsingRemoteConfig() {
        return usingRemoteConfig;
    }

    /**
     * Builds the asset path and reads it. For "purchase_guide_gold" the path is
     * "config/purchase_guide_gold.json", or "config/hms_purchase_guide_gold.json" when
     * DeviceInfo.isHmsService reports true.
     */
    private static String readLocalConfig(Context context, String fileName) {
        Logger.debug(TAG, "getLocalConfigFile: " + fileName);
        // A null context or empty name returns null before any asset access, which the callers
        // treat as "not found".
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }
        StringBuilder localPath = new StringBuilder();
        if (!fileName.startsWith("config/")) {
            localPath.append("config/");
        }
        if (DeviceInfo.isHmsService(context)) {
            localPath.append("hms_");
        }
        localPath.append(fileName);
        if (!fileName.endsWith(".json")) {
            localPath.append(".json");
        }
        Logger.info(TAG, "getLocalConfigFile: " + localPath.toString());

        return EncryptedFileUtils.readAssetText(context, localPath.toString());
    }

    public static String getLocalGuideConfig(Context context) {
        return readLocalConfig(context, LOCALE_FILE_GUIDE);
    }

    public static String getLocalGuideGoldConfig(Context context) {
        return readLocalConfig(context, LOCALE_FILE_GUIDE_GOLD);
    }

    /**
     * When local reads are disabled, null makes the calling getter fall through to its next tier.
     */
    public static String getLocalGuidePlatinumConfig(Context context) {
        if (localDisabled) {
            return null;
        } else {
            return readLocalConfig(context, LOCALE_FILE_GUIDE_PLATINUM);
        }
    }

    public static String getLocalGuidePlusConfig(Context context) {
        if (localDisabled) {
            return null;
        } else {
            return readLocalConfig(context, LOCALE_FILE_GUIDE_PLUS);
        }
    }

    public static String getLocalGuideStandardConfig(Context context) {
        if (localDisabled) {
            return null;
        } else {
            return readLocalConfig(context, LOCALE_FILE_GUIDE_STANDARD);
        }
    }

    public static String getLocalIapItemsConfig(Context context) {
        return readLocalConfig(context, LOCALE_FILE_IAP_ITEMS);
    }

    public static String getLocalTemplateConfig(Context context) {
        return readLocalConfig(context, LOCALE_FILE_TEMPLATE);
    }

    /**
     * Each remote guide getter returns null while the guide is disabled, so the callers move on to
     * their asset fallbacks.
     */
    public static String getRemoteGuideConfig() {
        if (!guideEnabled) {
            return null;
        }
        return RemoteConfigManager.getInstance().getOnlineConfig(REMOTE_KEY_GUIDE, false);
    }

    public static String getRemoteGuideGoldConfig() {
        if (!guideEnabled) {
            return null;
        }
        return RemoteConfigManager.getInstance().getOnlineConfig(REMOTE_KEY_GUIDE_GOLD,
                false);
    }

    public static String getRemoteGuidePlatinumConfig() {
        if (!guideEnabled) {
            return null;
        }
        return RemoteConfigManager.getInstance().getOnlineConfig(REMOTE_KEY_GUIDE_PLATINUM,
                false);
    }

    public static String getRemoteGuidePlusConfig() {
        if (!guideEnabled) {
            return null;
        }
        return RemoteConfigManager.getInstance().getOnlineConfig(REMOTE_KEY_GUIDE_PLUS, false);
    }

    public static String getRemoteGuideStandardConfig() {
        if (!guideEnabled) {
            return null;
        }
        return RemoteConfigManager.getInstance().getOnlineConfig(REMOTE_KEY_GUIDE_STANDARD, false);
    }

    /**
     * Not gated by guideEnabled, so IAP items are read remotely even when the guide is disabled.
     */
    public static String getRemoteIapItemsConfig() {
        return RemoteConfigManager.getInstance().getOnlineConfig(REMOTE_KEY_IAP_ITEMS, false);
    }

    public static String getRemoteTemplateConfig() {
        if (!guideEnabled) {
            return null;
        }
        return RemoteConfigManager.getInstance().getOnlineConfig(REMOTE_KEY_TEMPLATE, false);
    }

    /**
     * Read on every lookup and never cached, so the change applies to the next getter call.
     */
    public static void setLocalDisabled(boolean localDisabled) {
        PurchaseConfig.localDisabled = localDisabled;
    }
}
