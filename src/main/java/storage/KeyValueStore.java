package storage;

import android.content.Context;

import com.mellevel.spkv.SpKV;

/**
 * Small persistent key-value store for the paywall counters, countdown offers and plan picks, kept in
 * the SpKV store "vip_key_value_store". Numbers are read back as whatever number type was stored, so
 * an int written under a key can be read as a long and the other way round.
 */
public class KeyValueStore {
    private static volatile KeyValueStore instance;
    private final SpKV store;

    private KeyValueStore(Context context) {
        SpKV.initialize(context);
        store = SpKV.openWithId("vip_key_value_store");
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
        return store.decodeString(key);
    }

    public void putString(String key, String value) {
        store.encode(key, value);
    }

    public int getInt(String key) {
        return store.decodeInt(key);
    }

    public int getIntOrDefault(String key, int defaultValue) {
        return store.decodeInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        store.encode(key, value);
    }

    public long getLong(String key) {
        return store.decodeLong(key);
    }
}
