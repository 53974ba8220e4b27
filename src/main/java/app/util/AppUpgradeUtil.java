/*
 * Decides whether the app needs upgrading and drives the upgrade UI. flexibleUpdate,
 * immediateUpdate and checkInAppDownload all start with checkUpgradeVersion, which on the "google"
 * channel asks the Play in-app update API and caches the resulting AppUpdateInfo in a static
 * field; on other channels, or when that query fails, it compares the installed version code with
 * "version_code" in the remote "upgrade_config" JSON. shouldShowUpgradeDialog and
 * recordDialogShown throttle a config-driven dialog with counters kept in the key-value store, and
 * openAppMarket falls back through channel-specific store intents.
 */
package app.util;

import app.config.RemoteConfigManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AppUpgradeUtil {

    /**
     * Last AppUpdateInfo from a successful Play query, reset to null when a query fails and never
     * set on other channels. shouldShowUpgradeDialog reads it without refreshing, so its answer
     * depends on an earlier checkUpgradeVersion.
     */
    private static AppUpdateInfo updateInfo;

    static AppUpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /**
     * Acts only once checkUpgradeVersion answers. When Play reports an update, immediately=true
     * starts the flow with update type 0 (flexible in Play Core) and request code 666, and a
     * watcher is registered either way so callback later gets a completion action. Without the
     * Play path, only immediately=true opens the store page.
     */
    public static void flexibleUpdate(Activity act, boolean immediately, final InstallActionCallback callback) {
        Logger.info("AppUpgradeUtil", "flexibleUpdate: ");
        checkUpgradeVersion(act, (update, playStore) -> {
            if (update && playStore && updateInfo != null) {
                try {
                    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(act);
                    if (immediately) {
                        Logger.info("AppUpgradeUtil", "flexibleUpdate result: "
                                + appUpdateManager.startUpdateFlowForResult(updateInfo, 0, act, 666));
                    }
                    // Registered whether or not the flow was started here; the watcher unregisters
                    // itself once install status 11 arrives.
                    appUpdateManager.registerListener(new InstallStateWatcher(callback, appUpdateManager));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (immediately) {
                openStorePage(act);
            }
        });
    }

    /**
     * Returns null when the remote config or the entry under key is missing. Absent strings come
     * back empty from optString, a close style outside 0 to 2 is reset to 0, and descriptions are
     * filled only for style 0, staying null for every other style.
     */
    public static DialogConfig getDialogConfig(String key) {
        JSONObject config = getUpgradeConfig();
        if (config == null) {
            return null;
        }
        JSONObject json = config.optJSONObject(key);
        if (json == null) {
            return null;
        }
        Logger.info("AppUpgradeUtil", "getDialogConfig: " + json);
        DialogConfig dialogConfig = new DialogConfig();
        dialogConfig.style = json.optInt("dialog_style", 0);
        dialogConfig.closeStyle = json.optInt("dialog_close_style", 0);
        dialogConfig.imageUrl = json.optString("dialog_image_url");
        dialogConfig.appUrl = json.optString("app_url");
        dialogConfig.title = json.optString("dialog_title");
        dialogConfig.positiveText = json.optString("dialog_positive_text");
        dialogConfig.negativeText = json.optString("dialog_negative_text");
        if ((dialogConfig.closeStyle < 0) || (dialogConfig.closeStyle > 2)) {
            dialogConfig.closeStyle = 0;
        }
        if (dialogConfig.style == 0) {
            List<String> des = new ArrayList<>();
            JSONArray descriptions = json.optJSONArray("dialog_desc");
            if (descriptions != null && descriptions.length() > 0) {
                for (int i = 0; i < descriptions.length(); i++) {
                    des.add(descriptions.optString(i));
                }
            }
            dialogConfig.descriptions = des;
        }
        return dialogConfig;
    }

    /**
     * Read fresh from RemoteConfigManager on each call and may be null, which every caller checks.
     */
    private static JSONObject getUpgradeConfig() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("upgrade_config");
        Logger.debug("AppUpgradeUtil", "getUpgradeConfig: " + config);
        return config;
    }

    /**
     * Starts the flow with update type 1 (immediate in Play Core) when Play reports an update; any
     * other outcome, including no update being needed, opens the store page instead.
     */
    public static void immediateUpdate(Activity activity) {
        Logger.info("AppUpgradeUtil", "immediateUpdate: ");
        checkUpgradeVersion(activity, (update, playStore) -> {
            if (update && playStore && updateInfo != null) {
                AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
                try {
                    appUpdateManager.startUpdateFlowForResult(updateInfo, 1, activity, 666);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                openStorePage(activity);
            }
        });
    }

    /**
     * Ignores the booleans and reads the info cached by the check: null info gives onIdle, status
     * 11 onDownloaded, 1 or 2 onDownloading, anything else onIdle. Exactly one method is called
     * per check, and nothing is called when callback is null.
     */
    public static void checkInAppDownload(Context context, final UpgradeStateCallback callback) {
        checkUpgradeVersion(context, new UpgradeCheckCallback() {
            @Override
            public void onResult(boolean update, boolean playStore) {
                if (callback == null) {
                    return;
                }
                if (getUpdateInfo() == null) {
                    callback.onIdle();
                } else if (getUpdateInfo().installStatus() == 11) {
                    Logger.info("AppUpgradeUtil", "isInAppDownload: DOWNLOADED");
                    callback.onDownloaded();
                } else if ((getUpdateInfo().installStatus() == 2) || (getUpdateInfo().installStatus() == 1)) {
                    Logger.info("AppUpgradeUtil", "isInAppDownload: DOWNLOADING");
                    callback.onDownloading();
                } else {
                    callback.onIdle();
                }
            }
        });
    }

    /**
     * Checks run in order and the first match decides: no config or empty key, then the update and
     * version tests, then a missing entry, give false; close style 2 or key "push" give true;
     * otherwise total_count and interval_minute throttle the dialog, and a missing or negative
     * value of either gives false.
     */
    public static boolean shouldShowUpgradeDialog(Context context, String key) {
        JSONObject upgradeConfigJson = getUpgradeConfig();
        if (upgradeConfigJson == null) {
            return false;
        } else {
            if (TextUtils.isEmpty(key)) {
                return false;
            }
            JSONObject dialogJson = upgradeConfigJson.optJSONObject(key);
            String appUrl = null;
            if (dialogJson != null) {
                appUrl = dialogJson.optString("app_url");
            }
            // A non-empty app_url skips both update checks below, so such a dialog can show even
            // when the installed version is current.
            if (TextUtils.isEmpty(appUrl)) {
                if (updateInfo != null && (updateInfo.updateAvailability() != 2) && (updateInfo.updateAvailability() != 3)) {
                    return false;
                }
            }
            int maxVersionCode = upgradeConfigJson.optInt("version_code", 0);
            if (TextUtils.isEmpty(appUrl) && (DeviceInfo.getVersionCode(context) >= maxVersionCode)) {
                return false;
            }
            if (dialogJson == null) {
                return false;
            }
            if (dialogJson.optInt("dialog_close_style", 0) == 2) {
                return true;
            }
            if ("push".equals(key)) {
                return true;
            }
            int totalCount = dialogJson.optInt("total_count", -1);
            if (totalCount < 0) {
                return false;
            } else {
                // The counter key includes the config's version_code, so raising it starts the
                // count from zero, while the last-shown time is shared across versions.
                int showedCount = KvStoreHolder.getKvStore(context).decodeInt(key + "_shown_count_" + maxVersionCode, 0);
                // A total_count of 0 means no limit on the number of shows.
                if ((showedCount >= totalCount) && (totalCount > 0)) {
                    return false;
                } else {
                    int interval = dialogJson.optInt("interval_minute", -1);
                    if (interval < 0) {
                        return false;
                    }
                    long lastShownTime = KvStoreHolder.getKvStore(context).decodeLong(key + "_last_shown_time", 0);
                    if ((lastShownTime == 0) || (interval == 0)) {
                        return true;
                    } else {
                        // Times are minutes since the epoch: shown at minute 1000 with interval
                        // 60, this is false at minute 1059 and true from minute 1060.
                        return (lastShownTime + interval) <= TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis());
                    }
                }
            }
        }
    }

    /**
     * Pairs with shouldShowUpgradeDialog: bumps the same per-version counter and stores the time
     * in minutes, the unit the check compares against. With no remote config nothing is recorded.
     */
    public static void recordDialogShown(Context context, String key) {
        JSONObject upgradeConfigJson = getUpgradeConfig();
        if (upgradeConfigJson != null) {
            if (TextUtils.isEmpty(key)) {
                return;
            }
            int maxVersionCode = upgradeConfigJson.optInt("version_code", 0);
            int showedCount = KvStoreHolder.getKvStore(context).decodeInt(key + "_shown_count_" + maxVersionCode, 0);
            ++showedCount;
            KvStoreHolder.getKvStore(context).encode(key + "_shown_count_" + maxVersionCode, showedCount);
            KvStoreHolder.getKvStore(context).encode(key + "_last_shown_time", TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()));
        }
    }

    /**
     * With a null context or callback this does nothing and never calls back. The second argument
     * to onResult is true only when Play itself answered; on other channels the answer comes back
     * synchronously, and on "google" it arrives later from the task listeners.
     */
    public static void checkUpgradeVersion(final Context context, final UpgradeCheckCallback callback) {
        if (context != null) {
            if (callback != null) {
                if ("google".equalsIgnoreCase(DeviceInfo.getChannel(context))) {
                    AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);
                    Task<AppUpdateInfo> task = appUpdateManager.getAppUpdateInfo();
                    task.addOnSuccessListener(appUpdateInfo -> {
                        updateInfo = appUpdateInfo;
                        boolean needUpdate = false;
                        // Availability 2 (UPDATE_AVAILABLE) or 3
                        // (DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) in Play Core counts as needing
                        // an update.
                        if ((appUpdateInfo.updateAvailability() == 2) || (appUpdateInfo.updateAvailability() == 3)) {
                            needUpdate = true;
                        }
                        Logger.info("AppUpgradeUtil", "needUpgradeVersion updateAvailability: " + appUpdateInfo.updateAvailability());
                        Logger.info("AppUpgradeUtil", "needUpgradeVersion: " + needUpdate);
                        callback.onResult(needUpdate, true);
                    });
                    task.addOnFailureListener(e -> {
                        // Clearing the cache makes later readers such as checkInAppDownload report
                        // idle rather than act on stale Play data.
                        updateInfo = null;
                        JSONObject config = getUpgradeConfig();
                        boolean needUpdate = false;
                        // Example: installed 40 with config version_code 42 gives true; a missing
                        // version_code defaults to 0, giving false.
                        if ((config != null) && (DeviceInfo.getVersionCode(context) < config.optInt("version_code", 0))) {
                            needUpdate = true;
                        }
                        Logger.info("AppUpgradeUtil", "needUpgradeVersion: " + needUpdate);
                        callback.onResult(needUpdate, false);
                    });
                } else {
                    JSONObject config = getUpgradeConfig();
                    boolean needUpdate = false;
                    if ((config != null) && (DeviceInfo.getVersionCode(context) < config.optInt("version_code", 0))) {
                        needUpdate = true;
                    }
                    Logger.info("AppUpgradeUtil", "needUpgradeVersion: " + needUpdate);
                    callback.onResult(needUpdate, false);
                }
            }
        }
    }

    /**
     * Opens the store listing for this app's own package; a null context is ignored.
     */
    public static void openStorePage(Context context) {
        if (context == null) {
            return;
        }
        String pack = context.getPackageName();
        openAppMarket(context, pack);
    }

    /**
     * Tries stores in order and returns true on the first intent that starts. On the "huawei"
     * channel it tries two store packages, then returns false without trying Play if the HMS check
     * passes; on "samsung" it tries that store's web URL pinned to its package. Everyone else gets
     * a market URI, then a Play web URL, and false only if both fail.
     */
    public static boolean openAppMarket(Context context, String packageName) {
        if (context == null) {
            return false;
        }
        if ("huawei".equalsIgnoreCase(DeviceInfo.getChannel(context))) {
            try {
                if (DeviceInfo.isAppInstalled(context, "com.huawei.appmarket")) {
                    Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
                    intent.setPackage("com.huawei.appmarket");
                    intent.putExtra("APP_PACKAGENAME", packageName);
                    context.startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (DeviceInfo.isAppInstalled(context, "com.huawei.apptouch.waktiplay")) {
                    Uri uri = Uri.parse("market://details?id=" + packageName);
                    Intent intent2 = new Intent("android.intent.action.VIEW", uri);
                    intent2.setPackage("com.huawei.apptouch.waktiplay");
                    context.startActivity(intent2);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (DeviceInfo.isHmsService(context)) {
                return false;
            }
        }

        if ("samsung".equalsIgnoreCase(DeviceInfo.getChannel(context))) {
            try {
                Uri uri = Uri.parse("https://apps.samsung.com/appquery/appDetail.as?appId=" + packageName);
                Intent intent2 = new Intent("android.intent.action.VIEW", uri);
                intent2.setPackage("com.sec.android.app.samsungapps");
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed because the context passed in may
                // not be an Activity.
                intent2.addFlags(268435456);
                context.startActivity(intent2);
                return true;
            } catch (Exception exception) {
            }

        }

        try {
            Uri uri = Uri.parse("market://details?id=" + packageName);
            Intent intent2 = new Intent("android.intent.action.VIEW", uri);
            intent2.addFlags(268435456);
            try {
                //在没有google play的手机上会抛异常
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo("com.android.vending", 0);
                // The intent is pinned to the Play Store only when it is installed; otherwise any
                // handler of the market URI may take it.
                if (ai != null) {
                    intent2.setPackage("com.android.vending");
                }
            } catch (Exception e) {
            }

            context.startActivity(intent2);
            return true;
        } catch (Exception e) {
            // Reached when no activity handles the market URI; a browser can still open the web
            // listing.
            try {
                Intent actionView = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                actionView.addFlags(268435456);
                context.startActivity(actionView);
                return true;
            } catch (Exception ignore) {
            }
            return false;
        }

    }

    /**
     * Receives a click listener that completes a downloaded flexible update; supplied by
     * InstallStateWatcher.
     */
    public interface InstallActionCallback {
        void onActionReady(View.OnClickListener listener);
    }

    /**
     * Exactly one of these methods is called per checkInAppDownload, chosen from the cached
     * install status.
     */
    public interface UpgradeStateCallback {

        void onDownloading();

        void onIdle();

        void onDownloaded();
    }

    public interface UpgradeCheckCallback {
        /**
         * isPlayStore is true only when the answer came from the Play in-app update API rather
         * than the remote config.
         */
        void onResult(boolean needUpgrade, boolean isPlayStore);
    }

    /**
     * Filled by getDialogConfig from one entry of the remote upgrade config; descriptions holds
     * strings and stays null unless style is 0.
     */
    public static class DialogConfig {
        public int style;
        public int closeStyle;
        public String imageUrl;
        public String appUrl;
        public String title;
        public String positiveText;
        public String negativeText;
        public List descriptions;
    }
}
