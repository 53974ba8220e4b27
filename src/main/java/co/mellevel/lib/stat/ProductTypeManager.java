/*
 * Reads an integer "app_type" entry from the application's manifest meta-data and keeps the
 * matching AppType in a static field, which getType then returns. Until init runs, getType returns
 * NotFound. A missing key reads as 0 and gives NotFound. Any exception while reading yields -1,
 * and parseType maps that to Master, as it does any other unlisted code.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public abstract class ProductTypeManager {
    public enum AppType {

        NotFound(0),
        Master(101),
        Pro(102),
        Snap(103),
        Turbo(104),
        Robot(105),
        ProLite(109),
        TurboLite(114),
        Monster(107),
        SuperNet(115);

        private int intValue;

        AppType(int value) {
            this.intValue = value;
        }

        public int intValue() {
            return this.intValue;
        }

        /**
         * Maps known codes back to constants, for example 109 to ProLite and 0 to NotFound; any
         * other value, such as the -1 error code or 110, falls to the default branch and becomes
         * Master.
         */
        public static AppType parseType(int value) {
            switch (value) {
                case 0:
                    return NotFound;
                case 101:
                    return Master;
                case 102:
                    return Pro;
                case 103:
                    return Snap;
                case 104:
                    return Turbo;
                case 105:
                    return Robot;
                case 109:
                    return ProLite;
                case 114:
                    return TurboLite;
                case 107:
                    return Monster;
                case 115:
                    return SuperNet;
                default:
                    return Master;
            }
        }
    }

    /**
     * Shared by getType and storeType; each call to init overwrites it with the latest value read.
     */
    private static AppType type = AppType.NotFound;

    private static int readAppType(Context context) {
        ApplicationInfo info;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Bundle.getInt returns 0 for an absent key. A null metaData throws, and the catch
            // below turns that into -1.
            return metaData.getInt("app_type");

        } catch (Throwable t) {
            return -1;
        }
    }

    public static AppType getType() {
        return type;
    }

    public static void init(Context context) {
        // Passes the application context, so the meta-data is looked up for the app's own package
        // whatever context the caller holds.
        storeType(context.getApplicationContext());
    }

    private static void storeType(Context context) {
        int type = readAppType(context);
        ProductTypeManager.type = AppType.parseType(type);
    }


}
