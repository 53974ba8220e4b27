/*
 * Builds case-insensitive string translators for the current locale by layering per-module
 * sections of a remote JSON config over a bundled asset file. getTranslator caches one translator
 * for "local_language_config" with commonModules and rebuilds it when the default language
 * changes. createTranslator does the layering, and Translator holds the merged map with lowercase
 * keys. Later merges overwrite earlier ones, so the asset has the lowest priority and the first
 * listed module the highest.
 */
package app.vpn;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.RemoteConfigManager;
import app.util.Logger;

public abstract class TranslateUtils {

    /**
     * The three arrays list the same modules, each with a different one first. The first module in
     * an array wins when keys conflict.
     */
    public static final String[] inAppMessageModules = new String[]{
            "inAppMessage",
            "common",
            "purchase"
    };
    public static final String[] purchaseModules = new String[]{
            "purchase",
            "common",
            "inAppMessage"
    };

    public static final String[] commonModules = new String[]{
            "common",
            "purchase",
            "inAppMessage"
    };
    /**
     * The cache key comes from Locale.getDefault(), while createTranslator takes its language from
     * LocaleList on API 24 and above.
     */
    private static Translator cachedTranslator;
    private static String cachedLanguage = "";

    public static Translator getTranslator(Context context) {
        String language = Locale.getDefault().getLanguage();
        // A null from createTranslator leaves cachedTranslator null, so the build is tried again
        // on the next call.
        if (cachedTranslator == null || !TextUtils.equals(language, cachedLanguage)) {
            cachedLanguage = language;
            cachedTranslator = createTranslator(context, "local_language_config", commonModules);
        }
        return cachedTranslator;
    }

    public static Translator createTranslator(Context context, String configName, String... modules) {
        Logger.info("TranslateUtil", " getTranslatorWithModule: " + configName);

        // A null context, empty config name, no modules or an empty language each return null
        // rather than an empty translator.
        if (context == null) {
            Logger.warn("TranslateUtil", "getTranslatorWithModule by null content");
            return null;
        }
        if (TextUtils.isEmpty(configName)) {
            Logger.warn("TranslateUtil", "getTranslatorWithModule by empty configName");
            return null;
        }
        if (modules == null || modules.length == 0) {
            Logger.warn("TranslateUtil", "getTranslatorWithModule by empty module");
            return null;
        }

        Locale locale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            Logger.warn("TranslateUtil", "getTranslatorWithModule by empty language");
            return null;
        }

        // Chinese with region HK, TW or MO switches to "zh-Hant". That value then names both the
        // asset file and the key read inside each remote module.
        if (TextUtils.equals("zh", language)) {
            String region = locale.getCountry();
            if ("HK".equalsIgnoreCase(region)
                    || "TW".equalsIgnoreCase(region)
                    || "MO".equalsIgnoreCase(region)) {
                language = "zh-Hant";
            }
        }

        Translator translator = new Translator();

        // For example, language "fr" reads language/language_en_to_fr.json. A missing or empty
        // file only logs, leaving the remote layers to fill the map.
        String filePath = String.format("language/language_en_to_%s.json", language);
        Logger.info("TranslateUtil", "getTranslatorWithModule local file : " + filePath);
        String json = EncryptedFileUtils.readAssetText(context, filePath);
        if (TextUtils.isEmpty(json)) {
            Logger.warn("TranslateUtil", "getTranslatorWithModule by empty local config");
        } else {
            Translator.applyConfig(translator, json);
        }

        RemoteConfigManager remoteConfigManager = RemoteConfigManager.getInstance();
        String onlineJson = remoteConfigManager.getOnlineString(configName);

        // Without remote config the asset-only translator is returned. If the asset was empty too,
        // its map is still null and translate returns every input unchanged.
        if (TextUtils.isEmpty(onlineJson)) {
            Logger.warn("TranslateUtil", "getTranslatorWithModule by empty remote config");
            return translator;
        }
        try {
            JSONObject object = new JSONObject(onlineJson);
            // later modules are applied first so earlier ones take precedence
            for (int t = modules.length - 1; t >= 0; t--) {
                Logger.info("TranslateUtil", "getTranslatorWithModule: get config in " + modules[t]);
                // With commonModules, inAppMessage is merged first, then purchase, then common. So
                // a key present in both purchase and common ends up with common's text. Each
                // module holds one JSON string per language, which parseConfig parses.
                JSONObject moduleObject = object.optJSONObject(modules[t]);
                if (moduleObject != null) {
                    Translator.applyConfig(translator, moduleObject.optString(language));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return translator;
    }

    /**
     * Instances come only from createTranslator, since the constructor is private.
     */
    public static class Translator {
        private HashMap translations;

        static void applyConfig(Translator translator, String config) {
            translator.parseConfig(config);
        }

        private void parseConfig(String config) {
            if (TextUtils.isEmpty(config)) {
                Logger.warn("TranslateUtil", "setConfig: Config is empty");
                return;
            }

            // The map is created on the first non-empty config, so a translator that never
            // receives one keeps it null.
            if (translations == null) {
                translations = new HashMap();
            }
            try {
                JSONObject object = new JSONObject(config);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = object.optString(key);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        Logger.debug("TranslateUtil", key + " --> " + value);
                        // Keys are lowercased here and again in translate, which makes lookups
                        // case-insensitive. A repeated key overwrites the earlier value, and
                        // entries with an empty key or value are skipped.
                        translations.put(key.toLowerCase(), value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Falls back to the source text when no map exists, when the source is empty, or when no
         * non-empty translation is stored for it.
         */
        public String translate(String source) {
            if (translations == null || TextUtils.isEmpty(source)) {
                return source;
            }

            String value = (String) translations.get(source.toLowerCase());
            return TextUtils.isEmpty(value) ? source : value;
        }

        private Translator() {}
    }

}
