/*
 * Static key-value helpers over one lazily opened SpKV store that every method reaches through
 * getStore. Besides plain long, string and int reads and writes, it keeps per-unit custom width
 * and height under prefixed keys. It also keeps a set of content-id keys under "content_id_set":
 * addContentId grows that set, and clearHomeAd deletes every key it lists plus the set itself,
 * first stamping "home_ad_show_timestamp".
 */
package app.ads;

import android.content.Context;
import android.text.TextUtils;

import com.mellevel.spkv.SpKV;

import java.util.HashSet;
import java.util.Set;

/**
 * Local advertising data stored in disk.
 */
public abstract class AdCache {

    public static long getLong(Context context, String key) {
        // A missing key reads as 0.
        return getLongWithDefault(context, key, 0);
    }

    public static long getLongWithDefault(Context context, String key, long defValue) {
        // The store is opened with the given context on first use; defValue is handed to
        // decodeLong as the fallback.
        return getStore(context).decodeLong(key, defValue);
    }

    public static String getString(Context context, String key) {
        return getStringWithDefault(context, key, null);
    }

    public static String getStringWithDefault(Context context, String key, String defValue) {
        return getStore(context).decodeString(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        getStore(context).encode(key, value);
    }

    public static void putString(Context context, String key, String value) {
        getStore(context).encode(key, value);
    }

    public static int getShowTimes(Context context) {
        // Reads the same "show_times" key that setShowTimes writes.
        return getStore(context).decodeInt("show_times");
    }

    public static int getCustomHeight(Context context, String unitId) {
        int defValue = 0;
        // A null or empty unitId skips the read and yields 0, matching setCustomHeight, which
        // writes nothing for such ids; unitId "banner" reads key "ad_custom_Height_banner".
        if (!TextUtils.isEmpty(unitId)) {
            defValue = getStore(context).decodeInt(KEY_PREFIX_CUSTOM_HEIGHT + unitId, 0);
        }

        return defValue;
    }

    public static int getCustomWidth(Context context, String unitId) {
        int defValue = 0;
        // Same rule as height: unitId "banner" reads "ad_custom_width_banner", and an empty id
        // gives 0.
        if (!TextUtils.isEmpty(unitId)) {
            defValue = getStore(context).decodeInt(KEY_PREFIX_CUSTOM_WIDTH + unitId, 0);
        }

        return defValue;
    }

    public static int getInt(Context context, String key) {
        return getStore(context).decodeInt(key);
    }

    /**
     * Written by clearHomeAd each time it runs.
     */
    public static long getHomeAdShowTimestamp(Context context) {
        return getStore(context).decodeLong("home_ad_show_timestamp");
    }


    private static SpKV getStore(Context context) {
        // Locking on the class lets only one thread open the store the first time; later calls
        // find it set.
        synchronized (AdCache.class) {
            if (store == null) {
                // A null or empty storeName opens the store under the empty id.
                String name = TextUtils.isEmpty(storeName) ? "" : storeName;
                try {
                    store = SpKV.openWithId(name);
                } catch (IllegalStateException e) {
                    // Store not initialized yet: initialize and retry.
                    SpKV.initialize(context);
                    // Retry after initializing SpKV with the context; if this also throws, the
                    // exception reaches the caller and store stays null, so the next call tries
                    // again.
                    store = SpKV.openWithId(name);
                }
            }
        }

        return store;
    }

    public static void remove(Context context, String key) {
        getStore(context).removeValueForKey(key);
    }

    public static void clearHomeAd(Context context) {
        String key = "content_id_set";
        SpKV kv = getStore(context);
        // The timestamp is written before the null check, so it is updated even when no content
        // ids were ever added.
        kv.encode("home_ad_show_timestamp", System.currentTimeMillis());
        Set<String> keys = kv.decodeStringSet(key);
        if (keys == null) {
            return;
        }

        // Removes each value stored by addContentId, then the set itself, so a second call finds
        // no set and only updates the timestamp.
        for (String k : keys) {
            kv.removeValueForKey(k);
        }

        kv.removeValueForKey(key);
    }

    public static void setShowTimes(Context context, int value) {
        getStore(context).encode("show_times", value);
    }

    public static void setCustomHeight(Context context, String unitId, int height) {
        if (!TextUtils.isEmpty(unitId)) {
            getStore(context).encode(KEY_PREFIX_CUSTOM_HEIGHT + unitId, height);
        }
    }

    public static void setCustomWidth(Context context, String unitId, int width) {
        if (!TextUtils.isEmpty(unitId)) {
            getStore(context).encode(KEY_PREFIX_CUSTOM_WIDTH + unitId, width);
        }
    }

    public static void addContentId(Context context, String unitId, int value) {
        String key = "content_id_set";
        SpKV kv = getStore(context);
        // The id is added to a fresh copy rather than the decoded set, and the set is rewritten
        // only for a new id, so a repeated id costs no set write.
        Set<String> keys = kv.decodeStringSet(key, new HashSet<>());
        if (!keys.contains(unitId)) {
            Set<String> set = new HashSet<>(keys);
            set.add(unitId);
            kv.encode(key, set);
        }

        // The value is always written under unitId itself, replacing any earlier one.
        kv.encode(unitId, value);
    }

    private static SpKV store;
    private static String storeName;

    private static final String KEY_PREFIX_CUSTOM_HEIGHT = "ad_custom_Height_";
    private static final String KEY_PREFIX_CUSTOM_WIDTH = "ad_custom_width_";
}
