package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small persistent key-value store for the paywall counters, countdown offers and plan picks. Numbers
 * are read back as whatever number type was stored, so an int written under a key can be read as a
 * long and the other way round.
 */
public class KeyValueStore {
    private static volatile KeyValueStore instance;
    private final SharedPreferences prefs;

    private KeyValueStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("vip_key_value_store", Context.MODE_PRIVATE);
    }

    public static KeyValueStore get(Context context) {
        if (instance == null) {
            synchronized (KeyValueStore.class) {
                if (instance == null) {
                    instance = new KeyValueStore(context);
                }
            }
        }
        return instance;
    }

    public String getString(String key) {
        Object value = prefs.getAll().get(key);
        return value == null ? null : String.valueOf(value);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return getIntOrDefault(key, 0);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        Object value = prefs.getAll().get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        Object value = prefs.getAll().get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
