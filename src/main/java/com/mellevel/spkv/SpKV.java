package com.mellevel.spkv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Key-value store: each id is one SharedPreferences file, so values persist across restarts.
 * {@link #initialize(Context)} must run before {@link #openWithId(String)}, which otherwise throws
 * IllegalStateException. Reads convert between number types and fall back to the default when a
 * key is unset or holds another kind of value.
 */
public class SpKV {

    private static final String FILE_PREFIX = "spkv_";

    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext;

    private final SharedPreferences prefs;

    private SpKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public static SpKV openWithId(String id) {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("SpKV is not initialized, call SpKV.initialize(Context) first");
        }
        return new SpKV(context.getSharedPreferences(FILE_PREFIX + id, Context.MODE_PRIVATE));
    }

    public boolean encode(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
        return true;
    }

    public boolean encode(String key, int value) {
        prefs.edit().putInt(key, value).apply();
        return true;
    }

    public boolean encode(String key, long value) {
        prefs.edit().putLong(key, value).apply();
        return true;
    }

    /**
     * A null value removes the key.
     */
    public boolean encode(String key, String value) {
        prefs.edit().putString(key, value).apply();
        return true;
    }

    public boolean encode(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
        return true;
    }

    private Object stored(String key) {
        return prefs.getAll().get(key);
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        Object value = stored(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int decodeInt(String key) {
        return decodeInt(key, 0);
    }

    public int decodeInt(String key, int defaultValue) {
        Object value = stored(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public long decodeLong(String key) {
        return decodeLong(key, 0L);
    }

    public long decodeLong(String key, long defaultValue) {
        Object value = stored(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        Object value = stored(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Set<String> decodeStringSet(String key) {
        return decodeStringSet(key, null);
    }

    /**
     * Returns a copy, so changing the returned set does not change the stored one.
     */
    @SuppressWarnings("unchecked")
    public Set<String> decodeStringSet(String key, Set<String> defaultValue) {
        Object value = stored(key);
        return value instanceof Set ? new HashSet<>((Set<String>) value) : defaultValue;
    }

    /**
     * Stores the object as JSON; null removes the key.
     */
    public boolean putObject(String key, Object value) {
        return encode(key, value == null ? null : new Gson().toJson(value));
    }

    /**
     * Returns null when the key is unset or its JSON does not parse into the class.
     */
    public <T> T getObject(String key, Class<T> cl) {
        String json = decodeString(key);
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, cl);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void removeValueForKey(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Batch edits, written when the editor is applied.
     */
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    /**
     * Copies every entry of the given preferences into this store; returns how many were copied.
     */
    @SuppressWarnings("unchecked")
    public int importFrom(SharedPreferences source) {
        Map<String, ?> all = source.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Set) {
                editor.putStringSet(key, (Set<String>) value);
            }
        }
        editor.apply();
        return all.size();
    }
}
