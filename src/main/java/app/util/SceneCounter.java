/*
 * Appends a per-scenario count, read from the "mmkv_stat" key-value store, to scenario names. The
 * store is opened lazily once and shared by all callers.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.mellevel.spkv.SpKV;

public abstract class SceneCounter {
    private static volatile SpKV store = null;

    /**
     * Double-checked locking on the volatile field opens the store once. If the library is not
     * initialized yet, it is initialized with the context and opened again; with no context the
     * field stays null.
     */
    private static SpKV openStore(Context context) {
        if (store == null) {
            synchronized (SceneCounter.class) {
                if (store == null) {
                    try {
                        store = SpKV.openWithId("mmkv_stat");
                    } catch (IllegalStateException e) {
                        if (context != null) {
                            SpKV.initialize(context);
                            store = SpKV.openWithId("mmkv_stat");
                        }
                    }
                }
            }
        }

        return store;
    }

    public static String withSceneCount(Context context, String scenario) {
        if (context == null || TextUtils.isEmpty(scenario)) {
            return scenario;
        }

        // A zero or missing count leaves the name unchanged; for example, scenario "home" with
        // count 3 gives "home_3".
        int count = openStore(context).decodeInt("scene_count_" + scenario, 0);
        if (count != 0) {
            return scenario + "_" + count;
        }

        return scenario;
    }
}
