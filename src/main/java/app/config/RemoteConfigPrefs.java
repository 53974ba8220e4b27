/*
 * Wraps the SharedPreferences file "stat_pref_default", used for RemoteConfigManager's first-fetch
 * flag. The preferences and editor are static fields, set by the first getInstance call.
 * putBoolean writes synchronously through commit before returning.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

public class RemoteConfigPrefs {
    private static volatile RemoteConfigPrefs instance;
    private static SharedPreferences sPreferences;
    private static SharedPreferences.Editor sEditor;

    private RemoteConfigPrefs(Context context) {
        sPreferences = context.getSharedPreferences("stat_pref_default", Context.MODE_PRIVATE);
        sEditor = sPreferences.edit();
    }

    /**
     * The context from the first call is the one kept; contexts passed in later calls are ignored.
     */
    public static RemoteConfigPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConfigPrefs(context);
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        // Both accessors throw IllegalArgumentException when the static fields are null.
        if (sPreferences == null) throw new IllegalArgumentException("sEditor is null!");
        return sPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        if (sEditor == null) throw new IllegalArgumentException("sEditor is null!");
        sEditor.putBoolean(key, value).commit();
    }
}
