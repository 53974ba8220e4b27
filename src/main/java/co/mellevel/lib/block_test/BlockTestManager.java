/*
 * Runs a remotely configured test that turns Firebase features on or off per user. init reads the
 * JSON config, parses it into the static config and checks that the current time falls inside its
 * window. In the window, decideTestGroup draws or reuses a stored number from 0 to 99 and picks a
 * group by cumulative percent. applyFirebaseBlocking then sets each Firebase feature by asking
 * isTypeBlocked about types 0 to 4. init must run before isTypeBlocked or getTestGroupName give
 * answers that depend on the test.
 */
package co.mellevel.lib.block_test;

import app.config.RemoteConfigManager;

import app.util.DeviceInfo;
import app.util.JsonUtil;
import app.util.KvStoreHolder;
import app.util.Logger;

import settings.SettingsListener;
import app.settings.ConfigStore;

import analytics.ErrorReporter;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Random;

public abstract class BlockTestManager {

    /**
     * Process-wide state written by init and decideTestGroup and read by the static queries, with
     * no synchronization; currentGroup stays null until a group is chosen.
     */
    private static BlockTestBean config;
    private static BlockTestBean.BlockTypeBean currentGroup;

    /**
     * The draw stays the same for as long as the stored config text matches s exactly, so a user
     * keeps the same group across launches. Any change to the text, even spacing, causes a new
     * draw, and the new number and text are saved together.
     */
    private static void decideTestGroup(Context context, String s) {
        int random;
        if (TextUtils.equals(s, KvStoreHolder.getKvStore(context).decodeString("config"))) {
            random = KvStoreHolder.getKvStore(context).decodeInt("random_number");
            Logger.debug("TAG-BlockTestManager", "decideTestGroup: using exists test group");
        } else {
            random = new Random(System.currentTimeMillis()).nextInt(100);
            KvStoreHolder.getKvStore(context).encode("random_number", random);
            KvStoreHolder.getKvStore(context).encode("config", s);
            Logger.debug("TAG-BlockTestManager", "decideTestGroup: using new generating test group");
        }
        Logger.debug("TAG-BlockTestManager", "decideTestGroup: random number=" + random);

        // The stored draw is saved before this check, so a fresh draw is kept even when config is
        // null and no group can be chosen.
        if (config == null) {
            return;
        }
        // Percentages are cumulative: the first group whose running total exceeds the random number wins.
        int pt = 0;
        // For percents 30 and 50, a draw of 0 to 29 picks the first group, 30 to 79 picks the
        // second, and 80 to 99 picks neither. In that last case currentGroup keeps its earlier
        // value, which is null in a fresh process, so no type counts as blocked.
        for (BlockTestBean.BlockTypeBean bean : config.getBlockTypes()) {
            pt += bean.getPercent();
            if (random < pt) {
                currentGroup = bean;
                Logger.debug("TAG-BlockTestManager", "decideTestGroup: " + currentGroup);
                break;
            }
        }
        // Reports type 6 for the group just decided.
        SettingsListener authRequests = ConfigStore.INSTANCE.getCallback();
        if (authRequests != null) {
            authRequests.onProxyBlockChanged(isTypeBlocked(6));
        }
    }

    /**
     * With isClosed false, every feature stays enabled. With isClosed true, types 0 to 4 decide
     * the features in turn: the Firebase core, analytics, config, messaging and crashlytics.
     */
    private static void applyFirebaseBlocking(Context context, boolean isClosed) {
        boolean isAnalyticsOpen = true;
        boolean isConfigOpen = true;
        boolean isMessagingOpen = true;
        boolean isCrashlyticsOpen = true;
        boolean isFirebaseOpen = true;
        if (isClosed) {
            isFirebaseOpen = !isTypeBlocked(0);
            isAnalyticsOpen = !isTypeBlocked(1);
            isConfigOpen = !isTypeBlocked(2);
            isMessagingOpen = !isTypeBlocked(3);
            isCrashlyticsOpen = !isTypeBlocked(4);
        }

        // The SDK is set up only if at least one feature is open, and it is set up before the
        // FirebaseMessaging calls below, which depend on the default app.
        if (isFirebaseOpen || isAnalyticsOpen || isConfigOpen || isCrashlyticsOpen || isMessagingOpen) {
            Logger.debug("TAG-BlockTestManager", "One of Firebase function enabled, init Firebase SDK");
            FirebaseApp.initializeApp(context);
        }
        Logger.debug("TAG-BlockTestManager", isAnalyticsOpen ? "Enable Analytics" : "Block Analytics");
        ErrorReporter.getInstance().setAnalyticsCollectionEnabled(context, isAnalyticsOpen);

        Logger.debug("TAG-BlockTestManager", isConfigOpen ? "Enable Config" : "Block Config");
        Logger.debug("TAG-BlockTestManager", isMessagingOpen ? "Enable Messaging" : "Block Messaging");
        // Messaging settings change only when the core is open and DeviceInfo.isHmsService returns
        // true; otherwise the messaging setting is logged but not applied.
        if (isFirebaseOpen && DeviceInfo.isHmsService(context)) {
            FirebaseMessaging.getInstance().setAutoInitEnabled(isMessagingOpen);
            FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(isMessagingOpen);
            if (!isMessagingOpen) {
                Logger.debug("TAG-BlockTestManager", "Delete Messaging token");
                FirebaseMessaging.getInstance().deleteToken();
            }
        }
        Logger.debug("TAG-BlockTestManager", isCrashlyticsOpen ? "Enable Crashlytics" : "Block Crashlytics");
        // When the core is blocked, the crashlytics setting is not applied, even though analytics
        // collection above is always set.
        if (isFirebaseOpen) {
            ErrorReporter.getInstance().setCrashlyticsCollectionEnabled(context, isCrashlyticsOpen);
        }
    }

    /**
     * Joins the config name with the group suffix, for example "t1" plus "_block_1_3" gives
     * "t1_block_1_3". If either is missing, its part is left out, and with neither the result is
     * empty.
     */
    public static String getTestGroupName() {
        StringBuilder builder = new StringBuilder();
        if (config != null) {
            builder.append(config.getName());
        }
        if (currentGroup != null) {
            builder.append(currentGroup.getTestTypeName());
        }
        return builder.toString();
    }

    /**
     * Returns true only when the test is active. An empty config clears the stored draw and text,
     * so the next config gets a fresh draw, and it enables every Firebase feature.
     */
    public static boolean init(Context context) {
        Context appContext = context.getApplicationContext();
        String s = RemoteConfigManager.getInstance().getConfigFromStore(appContext, "block_test_config");
        if (TextUtils.isEmpty(s)) {
            KvStoreHolder.getKvStore(appContext).removeValueForKey("config");
            KvStoreHolder.getKvStore(appContext).removeValueForKey("random_number");
            Logger.error("TAG-BlockTestManager", "init: config null, SKIP block test, initialize Firebase all...");
            applyFirebaseBlocking(appContext, false);
            return false;
        } else {
            config = JsonUtil.fromJson(s, BlockTestBean.class);
            boolean inTestPeriod = isInTestPeriod(appContext);
            Logger.debug("TAG-BlockTestManager", "init: with config=" + s + (inTestPeriod ? "\nIn block test" : "\nNot in block test"));
            if (inTestPeriod) {
                decideTestGroup(appContext, s);
            } else {
                Logger.error("TAG-BlockTestManager", "Not in Testing, clear cache, SKIP...");
                // Outside the window, config and the stored draw are cleared. currentGroup is not
                // reset here, so in a fresh process it stays null.
                config = null;
                KvStoreHolder.getKvStore(appContext).removeValueForKey("config");
                KvStoreHolder.getKvStore(appContext).removeValueForKey("random_number");
            }
            applyFirebaseBlocking(appContext, inTestPeriod);
            return inTestPeriod;
        }
    }

    /**
     * An allow group blocks every type it does not list, and a block group blocks only the types
     * it lists. For example, allow [1] blocks type 0 but not type 1, while block [1] blocks only
     * type 1.
     */
    public static boolean isTypeBlocked(int type) {
        boolean flag = false;
        if (currentGroup == null) {
            return false;
        }
        if (currentGroup.isAllow()) {
            if (!currentGroup.getTypes().contains(type)) {
                flag = true;
            }
        } else if (currentGroup.getTypes().contains(type)) {
            flag = true;
        }
        return flag;
    }

    public static boolean isInTestPeriod(Context context) {
        if (config == null) {
            return false;
        }
        // Seconds are turned into milliseconds. Either time at zero or below, including a missing
        // key, means no test. The window excludes both ends, so the test is off at exactly start
        // and at exactly end.
        long start = config.getStartTimestampS() * 1000;
        long end = config.getEndTimestampS() * 1000;
        if (start <= 0 || end <= 0) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (start >= now || now >= end) {
            Logger.debug("TAG-BlockTestManager", "Time period not meet");
            return false;
        }
        return true;
    }
}
