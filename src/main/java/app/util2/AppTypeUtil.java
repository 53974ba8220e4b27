/*
 * Reads an integer "app_type" from the application's manifest meta-data, caches it in a static
 * field, and answers tier questions by comparing it with ProductTypeManager.AppType values. Every
 * predicate goes through getAppType, so the first successful positive read fixes all answers for
 * the rest of the process. isProTier gates every Adjust call, and isTurboLiteOrAbove gates
 * TroyUtil's signature check.
 */
package app.util2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import co.mellevel.lib.stat.ProductTypeManager;

public abstract class AppTypeUtil {

    /**
     * -1 means not read yet. Only values above 0 count as cached, so a stored 0 (what
     * Bundle.getInt returns for a missing key) causes a fresh read on every call.
     */
    public static int cachedAppType = -1;
    private static int getAppType(Context context) {
        if (cachedAppType > 0) {
            return cachedAppType;
        }
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // When the application has no meta-data bundle, the resulting exception is caught and
            // -1 is returned, with nothing cached.
            cachedAppType = appInfo.metaData.getInt("app_type");
            return cachedAppType;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * This set is not the same as isProTier's: it includes Monster and leaves out Pro, TurboLite
     * and ProLite.
     */
    public static boolean isMonsterTier(Context context) {
        int appType = getAppType(context);
        return appType == ProductTypeManager.AppType.Master.intValue()
                || appType == ProductTypeManager.AppType.Snap.intValue()
                || appType == ProductTypeManager.AppType.Turbo.intValue()
                || appType == ProductTypeManager.AppType.Robot.intValue()
                || appType == ProductTypeManager.AppType.Monster.intValue();
    }

    /**
     * Returns true for seven types, including both Lite variants. With an unreadable app type (-1)
     * it returns false, which switches off all Adjust behaviour.
     */
    public static boolean isProTier(Context context) {
        int appType = getAppType(context);
        return appType == ProductTypeManager.AppType.Master.intValue()
                || appType == ProductTypeManager.AppType.Pro.intValue()
                || appType == ProductTypeManager.AppType.Turbo.intValue()
                || appType == ProductTypeManager.AppType.TurboLite.intValue()
                || appType == ProductTypeManager.AppType.ProLite.intValue()
                || appType == ProductTypeManager.AppType.Robot.intValue()
                || appType == ProductTypeManager.AppType.Snap.intValue();
    }

    public static boolean isTurboApp(Context context) {
        return getAppType(context) == ProductTypeManager.AppType.Turbo.intValue();
    }

    public static boolean isTurboEdition(Context context) {
        return getAppType(context) == ProductTypeManager.AppType.Turbo.intValue();
    }

    public static boolean isMasterApp(Context context) {
        return getAppType(context) == ProductTypeManager.AppType.Master.intValue();
    }

    public static boolean isTurboOrPro(Context context) {
        int appType = getAppType(context);
        return appType == ProductTypeManager.AppType.Turbo.intValue() || appType == ProductTypeManager.AppType.Pro.intValue();
    }

    /**
     * Accepts exactly the same three types as isPaidTierB.
     */
    public static boolean isTurboLiteOrAbove(Context context) {
        int appType = getAppType(context);
        return appType == ProductTypeManager.AppType.TurboLite.intValue()
                || appType == ProductTypeManager.AppType.Turbo.intValue()
                || appType == ProductTypeManager.AppType.Pro.intValue();
    }

    public static boolean isPaidTierB(Context context) {
        int appType = getAppType(context);
        return appType == ProductTypeManager.AppType.Turbo.intValue()
                || appType == ProductTypeManager.AppType.Pro.intValue()
                || appType == ProductTypeManager.AppType.TurboLite.intValue();
    }
}
