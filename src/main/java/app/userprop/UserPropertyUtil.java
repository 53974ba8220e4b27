/*
 * Sets and clears user properties in two places at once: the ErrorReporter singleton and the
 * shared key-value store, from which getProperty reads them back. Writes and removals are both
 * skipped while BlockTestManager reports type 1 as blocked.
 */
package app.userprop;

import analytics.ErrorReporter;
import app.util.KvStoreHolder;
import app.util.Logger;
import co.mellevel.lib.block_test.BlockTestManager;

import android.content.Context;
import android.text.TextUtils;

public abstract class UserPropertyUtil {
    
    /**
     * Starts true and is cleared after the first blocked write, so the skip message is logged once
     * per process.
     */
    private static boolean blockWarningShown = true;

    public static void removeProperties(Context ctx, String... properties) {
        if (BlockTestManager.isTypeBlocked(1)) {
            return;
        }
        for (String name : properties) {
            ErrorReporter.getInstance().setUserProperty(ctx, name, null);
            KvStoreHolder.getKvStore(ctx).removeValueForKey(name);
        }
    }

    /**
     * Reads only the local store, so it returns whatever the last unblocked reportProperty saved,
     * or nothing after removeProperties.
     */
    public static String getProperty(Context ctx, String name) {
        return KvStoreHolder.getKvStore(ctx).decodeString(name);
    }

    public static void reportProperty(Context ctx, String name, String value) {
        if (BlockTestManager.isTypeBlocked(1)) {
            if (blockWarningShown) {
                Logger.error("TAG-BlockTestManager", "Firebase Analytics function blocked! User property setting SKIP...");
                blockWarningShown = false;
            }
        } else if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
            // Overlong input is cut, not rejected: a 30-character name keeps its first 24
            // characters, and a 40-character value keeps its first 36.
            int nameLen = 24;
            if (name.length() > nameLen) {
                Logger.error("TAG-UserPropertyUtil", "!!!reportProperty: user property name length too long");
                name = name.substring(0, nameLen);
            } 
            int valueLen = 36;
            if (value.length() > valueLen) {
                Logger.error("TAG-UserPropertyUtil", "!!!reportProperty: user property value length too long");
                value = value.substring(0, valueLen);
            } 
            Logger.debug("TAG-UserPropertyUtil", "reportProperty: " + name + ", value=" + value);
            ErrorReporter.getInstance().setUserProperty(ctx, name, value);
            KvStoreHolder.getKvStore(ctx).encode(name, value);
        }
    }
}
