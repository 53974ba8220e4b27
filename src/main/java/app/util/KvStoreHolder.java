/*
 * Lazily opens one shared SpKV store with id "mmkv_stat" under double-checked locking, and when
 * opening throws IllegalStateException it first initializes SpKV from the given context, then
 * retries.
 */
package app.util;

import android.content.Context;

import com.mellevel.spkv.SpKV;

public abstract class KvStoreHolder {

    private static SpKV kvStore;

    public static SpKV getKvStore(Context context) {
        if (kvStore == null) {
            synchronized (KvStoreHolder.class) {
                if (kvStore == null) {
                    try {
                        kvStore = SpKV.openWithId("mmkv_stat");
                    } catch (IllegalStateException e) {
                        // Store not initialized yet: initialize and retry
                        if (context != null) {
                            SpKV.initialize(context);
                            kvStore = SpKV.openWithId("mmkv_stat");
                        }
                    }
                }
            }
        }
        return kvStore;
    }
}
