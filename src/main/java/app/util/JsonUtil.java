/*
 * Wraps Gson for converting to and from JSON, turning null input into an empty string and empty or
 * unparseable JSON into null.
 */
package app.util;

import android.text.TextUtils;

import com.google.gson.Gson;

public abstract class JsonUtil {
    public static synchronized String toJson2(Object value) {
        if (value == null) {
            return "";
        }
        Gson gson = new Gson();
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> cl) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Gson gson = new Gson();
        try {
            return gson.fromJson(json, cl);
        } catch (Exception exception) {
            return null;
        }
    }
}
