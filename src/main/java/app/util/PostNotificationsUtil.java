/*
 * Helps steer the user toward allowing notifications: builds an intent to the app's settings,
 * judges from the rationale flag whether the runtime prompt applies, and rate-limits a guide using
 * the remote "post_notification_guide" config and counters in the key-value store.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import org.json.JSONObject;

import app.config.RemoteConfigManager;

public abstract class PostNotificationsUtil {
    private static JSONObject getGuideConfig() {
        JSONObject config = RemoteConfigManager.getInstance().getOnlineJsonOnly("post_notification_guide");
        Logger.debug("PostNotificationsUtils", "getPostNotificationGuideConfig: " + config);
        return config;
    }

    public static Intent buildSettingsIntent(Context context) {
        Intent intent;
        // From API 26 this opens the app's own notification settings by package extra; older
        // versions get the general app details page through a package URI.
        if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            return intent;
        } else {
            intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            return intent;
        }
    }

    /**
     * Below API 33 this always returns false. Otherwise it returns false only when a rationale was
     * recorded earlier and is not shown now; a current rationale returns true and sets the stored
     * flag, which nothing here clears.
     */
    public static boolean hasNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            boolean currentRrationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.POST_NOTIFICATIONS");
            boolean historyRationale = KvStoreHolder.getKvStore(activity).decodeBool("post_notifications_show_rationale", false);
            Logger.info("PostNotificationsUtils", "isInAppPermissionGrant currentRationale: " + currentRrationale);
            Logger.info("PostNotificationsUtils", "isInAppPermissionGrant historyRationale: " + historyRationale);
            if (currentRrationale) {
                KvStoreHolder.getKvStore(activity).encode("post_notifications_show_rationale", true);
            }
            return currentRrationale || !historyRationale;
        } else {
            return false;
        }
    }

    /**
     * Each call has side effects, advancing the try counter and, when it returns true, the shown
     * counter, so call it once per chance to show the guide. A missing or false "enable" returns
     * false.
     */
    public static boolean shouldShowGrantGuide(Activity activity) {
        Logger.info("PostNotificationsUtils", "isShowGrantGuide: ");
        JSONObject config = getGuideConfig();
        if (config == null) {
            return false;
        } else if (!config.optBoolean("enable")) {
            return false;
        } else {
            int shownCount = KvStoreHolder.getKvStore(activity).decodeInt("post_notifications_showed_count", 0);
            // A missing total_count counts as 0, so the guide never shows; with total_count 3 it
            // stops after the third show.
            if (shownCount < config.optInt("total_count", 0)) {
                int interval = config.optInt("interval_count", 0);
                // With no positive interval the guide shows on every call until the total is
                // reached.
                if (interval <= 0) {
                    KvStoreHolder.getKvStore(activity).encode("post_notifications_showed_count", shownCount + 1);
                    return true;
                } else {
                    int tryCount = KvStoreHolder.getKvStore(activity).decodeInt("post_notifications_try_count", 0) + 1;
                    KvStoreHolder.getKvStore(activity).encode("post_notifications_try_count", tryCount);
                    // Show on the first try and then once every (interval + 1) tries
                    if ((tryCount % (interval + 1)) == 1) {
                        KvStoreHolder.getKvStore(activity).encode("post_notifications_showed_count", shownCount + 1);
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
    }
}
