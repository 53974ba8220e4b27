package co.mellevel.lib.strongswan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects charon settings as dotted keys and serializes them in strongSwan's settings syntax,
 * one "key = value" line each, strings quoted and escaped.
 */
public class ConfigWriter {
    private final Map<String, String> values = new LinkedHashMap<>();

    public ConfigWriter putString(String key, String value) {
        values.put(key, value == null ? null : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
        return this;
    }

    public ConfigWriter putInt(String key, int value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public ConfigWriter putBoolean(String key, boolean value) {
        values.put(key, value ? "1" : "0");
        return this;
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue() != null) {
                sb.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
            }
        }
        return sb.toString();
    }
}
