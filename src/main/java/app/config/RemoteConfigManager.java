/*
 * Serves configuration strings, JSON objects and booleans for the app. It picks one remote config
 * provider on first use and falls back to JSON files in assets. updateOnlineConfig or
 * reFetchConfig stores the application context and starts a fetch; its outcome sets actionFinished
 * and fetchSucceeded and is sent as stat events. Reads try the provider or the key-value store
 * copy first, then the asset file, whose contents are cached in offlineJson. The context must be
 * set through setContext, updateOnlineConfig or reFetchConfig before any read.
 */
package app.config;

import app.settings.ConfigStore;
import settings.SettingsListener;
import app.userprop.UserPropertyUtil;

import app.util.DeviceInfo;
import app.util.KvStoreHolder;
import app.util.Logger;

import channel.ChannelChecker;
import channel.ProductInfoChecker;

import co.mellevel.lib.block_test.BlockTestManager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import co.mellevel.lib.stat.StatAgent;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigManager {
    private static final String TAG = "RemoteConfigManager";
    /**
     * Must be volatile so that the double-checked locking in getInstance never hands another
     * thread a partly built instance.
     */
    private static volatile RemoteConfigManager instance;
    private Context context;
    /**
     * Created lazily by resolveRemoteConfig and kept for the life of the singleton.
     */
    private RemoteConfigProvider remoteConfig;
    /**
     * Cache of asset contents keyed by file name without ".json". getOfflineConfig stores strings
     * here; getOfflineJson stores JSONObjects.
     */
    private JSONObject offlineJson = new JSONObject();
    /**
     * Set from the fetch callback and read from other threads, hence volatile. Neither flag is
     * reset, so after one successful fetch this stays true even if a later fetch fails.
     */
    private volatile boolean fetchSucceeded = false;
    private volatile boolean actionFinished = false;

    private RemoteConfigManager() {
    }

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            synchronized (RemoteConfigManager.class) {
                if (instance == null) {
                    instance = new RemoteConfigManager();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        Logger.info(TAG, "setContext: ");
        if (context != null) {
            // Only the application context is kept, so the singleton does not hold an Activity. A
            // null argument leaves the previous context in place.
            this.context = context.getApplicationContext();
        }
    }

    /**
     * read file from assets folder with given name
     *
     * @param context Context of application
     * @param name    file name
     * @return file data
     */
    private String readAssetFile(Context context, String name) {
        String data = null;
        try {
            // Through addJsonSuffix, both "ads" and "ads.json" open assets/ads.json.
            InputStream is = context.getAssets().open(addJsonSuffix(name));
            data = readStream(is);
        } catch (Throwable e) {
            Logger.error(TAG, "get Assets file '%s' error", name);
        }

        return data;
    }

    /**
     * read remote config from assets folder with given name
     *
     * @param name file name
     * @return file data
     */
    private String readAssetConfig(String name) {
        return readAssetFile(context, name);
    }

    private String readStream(InputStream is) throws IOException {
        InputStreamReader inputReader = new InputStreamReader(is, "UTF-8");
        StringBuilder res = new StringBuilder();
        try {
            char[] buffer = new char[8192];
            int len;
            // The loop ends when read returns -1 at end of stream. The finally block closes the
            // reader, which also closes the stream.
            while ((len = inputReader.read(buffer, 0, buffer.length)) > 0) {
                res.append(buffer, 0, len);
            }
        } catch (EOFException exception) {
            exception.printStackTrace();
        } finally {
            inputReader.close();
        }
        return res.toString();
    }

    private String stripJsonSuffix(String keyName) {
        // Cuts at the first ".json" found anywhere in the name, e.g. "ads.json" gives "ads" and
        // "ads.jsonx" also gives "ads".
        int index = keyName.indexOf(".json");
        return (index != -1) ? keyName.substring(0, index) : keyName;
    }

    private String addJsonSuffix(String name) {
        // Any name containing ".json" is left unchanged, e.g. "ads.json.bak" is opened as is.
        return (!name.contains(".json")) ? (name + ".json") : name;
    }

    private RemoteConfigProvider resolveRemoteConfig() {
        // Providers are tried in order: blocked gives Noop, then HMS device with HMS enabled gives
        // Hms, then GMS available gives Gms, otherwise Noop.
        if (remoteConfig == null) {
            if (BlockTestManager.isTypeBlocked(2)) {
                remoteConfig = new NoopRemoteConfig();
            } else if (DeviceInfo.isHmsService(context) && ProductInfoChecker.isHmsEnabled()) {
                remoteConfig = new HmsRemoteConfig();
            } else if (ChannelChecker.isGmsAvailable()) {
                remoteConfig = new GmsRemoteConfig();
            } else {
                remoteConfig = new NoopRemoteConfig();
            }
        }
        return remoteConfig;
    }

    private boolean isFirstInstall(Context context) {
        try {
            // The flag is written before the package check, so only the very first call can return
            // true. The result is true when lastUpdateTime equals firstInstallTime, meaning the
            // app has not been updated since install. Any exception returns false, and the flag
            // stays written.
            boolean firstFetch = RemoteConfigPrefs.getInstance(context).getBoolean("has_fetch_remote_config", false);
            if (!firstFetch) {
                RemoteConfigPrefs.getInstance(context).putBoolean("has_fetch_remote_config", true);
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                return info.lastUpdateTime == info.firstInstallTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void fetchConfig(boolean isFirstTime, long interval) {
        UserPropertyUtil.reportProperty(context, "channel", DeviceInfo.getChannel(context));
        UserPropertyUtil.reportProperty(context, "sim_country_code", DeviceInfo.getRegion(context));
        UserPropertyUtil.reportProperty(context, "device_country_code", DeviceInfo.getSimCountry(context));
        UserPropertyUtil.reportProperty(context, "version_code", String.valueOf(DeviceInfo.getVersionCode(context)));

        final Map<String, String> params = new HashMap<>(4);
        // "source" is added only on a first install; "fist_time" is always sent.
        boolean isFirstInstall = isFirstInstall(context);
        if (isFirstInstall) {
            params.put("source", "new_first");
        }
        params.put("fist_time", String.valueOf(isFirstTime));

        if (isFirstTime) {
            StatAgent.onEvent(context, "conf_first_remoteconfig_start");
            Logger.info(TAG, "first firebase load begin");
        }
        StatAgent.onEvent(context, "conf_remoteconfig_start", params);
        // startTime feeds cost_time in both outcomes of the fetch below.
        final long startTime = System.currentTimeMillis();
        final SettingsListener callback = ConfigStore.INSTANCE.getCallback();
        if (callback != null) {
            // The listener receives the previous fetch time before the fetch starts, and the new
            // time again on success.
            callback.onRemoteFetchedTimeChanged(getFetchTimeMillis());
        }
        resolveRemoteConfig().fetchRemoteConfig(context, interval, new RemoteConfigCallback() {

            @Override
            public void onFailure() {
                // On failure fetchSucceeded keeps its earlier value; only actionFinished changes.
                actionFinished = true;
                params.put("cost_time", formatCostTime(startTime));
                StatAgent.onEvent(context, "conf_remoteconfig_fail", params);
                if (isFirstTime) {
                    StatAgent.onEvent(context, "conf_first_remoteconfig_fail", params);
                    Logger.info(TAG, "first firebase load fail");
                } else {
                    Logger.info(TAG, "firebase load fail");
                }
            }

            @Override
            public void onSuccess() {
                params.put("cost_time", formatCostTime(startTime));
                StatAgent.onEvent(context, "conf_remoteconfig_success", params);
                actionFinished = true;
                fetchSucceeded = true;
                if (isFirstTime) {
                    StatAgent.onEvent(context, "conf_first_remoteconfig_succ", params);
                    Logger.info(TAG, "first firebase load success");
                } else {
                    Logger.info(TAG, "firebase activate success");
                }
                // After fetching remote data successfully, report exp_name
                UserPropertyUtil.reportProperty(context, "exp_name", resolveRemoteConfig().getString("exp_name"));
                if (callback != null) {
                    callback.onRemoteFetchedTimeChanged(getFetchTimeMillis());
                }
            }
        });
    }

    private String formatCostTime(long startTime) {
        // Whole seconds, truncated: 2 900 ms gives "2". Anything over 30 s, e.g. 31 000 ms, gives
        // "-1".
        long costTime = (System.currentTimeMillis() - startTime) / 1000;
        if (costTime <= 30) {
            return String.valueOf(costTime);
        } else {
            return "-1";
        }
    }

    public void updateOnlineConfig(Context context, int resId, boolean isFirstTime) {
        // The block check comes first, so a blocked call leaves the context and the provider
        // untouched.
        if (BlockTestManager.isTypeBlocked(2)) {
            Logger.error("TAG-BlockTestManager", "Firebase config function blocked! SKIP...");
            return;
        }
        Logger.info(TAG, "updateOnlineConfig xml , isFirstTime : " + isFirstTime);
        this.context = context.getApplicationContext();
        // The order matters: init, then defaults, then fetch. HmsRemoteConfig.init gives
        // AGConnectInstance the context before AGConnectConfig is used.
        resolveRemoteConfig().init(this.context);
        resolveRemoteConfig().applyDefaultConfig(resId);
        // The default interval is 3 s or 7200 s, depending on Logger.isLoggable(3).
        fetchConfig(isFirstTime, resolveRemoteConfig().getIntervalInSeconds());
    }

    public void reFetchConfig(Context context) {
        if (BlockTestManager.isTypeBlocked(2)) {
            Logger.error("TAG-BlockTestManager", "Firebase config function blocked! SKIP...");
            return;
        }
        Logger.info(TAG, "reFetchConfig: ");
        if (context == null) {
            Logger.error(TAG, "reFetchConfig: context is null");
            return;
        }
        this.context = context.getApplicationContext();
        // An interval of 0 asks the provider to ignore its cache. isFirstTime false means only the
        // general stat events are sent.
        fetchConfig(false, 0);
    }

    public String getOnlineConfig(String name, boolean enableOffline) {
        return fetchOnlineConfig(context, name, enableOffline);
    }

    public String getConfigFromStore(Context mContext, String name) {
        // With Logger.debugConfig on, "ads" is read as "debug_ads"; a name already starting with
        // "debug_" is unchanged.
        if (Logger.debugConfig && !name.startsWith("debug_")) {
            name = "debug_" + name;
        }
        // Keys match those GmsRemoteConfig copies after a fetch, which have no ".json" suffix.
        return KvStoreHolder.getKvStore(mContext).decodeString(stripJsonSuffix(name));
    }

    /**
     * @param name Parameter key
     * @return the boolean value corresponding to the parameter key
     */
    public boolean getBoolean(String name) {
        if (Logger.debugConfig && !name.startsWith("debug_")) {
            name = "debug_" + name;
        }
        // Unlike the string reads, the name is passed without stripping ".json".
        return resolveRemoteConfig().getBoolean(name);
    }

    /**
     * @return the last fetch timestamp
     */
    public long getFetchTimeMillis() {
        return resolveRemoteConfig().getFetchTimeMillis();
    }

    public String fetchOnlineConfig(Context mContext, String name, boolean enableOffline) {
        Logger.info(TAG, "getOnlineConfig , name : %s, includeOfflineJson : " + enableOffline, name);
        String onlineConfig = getOnlineString(name);
        // An empty online string counts as missing and falls through to the offline check.
        if (!TextUtils.isEmpty(onlineConfig)) {
            return onlineConfig;
        }
        return enableOffline ? getOfflineConfig(name) : null;
    }

    public String getOnlineString(String name) {
        try {
            // With HMS or Firebase present, the provider is queried, e.g. "ads.json" becomes
            // "debug_ads.json" and then "debug_ads" in debug mode. Otherwise the store is used,
            // and getConfigFromStore adds the prefix itself, so it is applied once either way.
            if (DeviceInfo.isHmsService(context) || DeviceInfo.hasFirebase(context)) {
                if (Logger.debugConfig && !name.startsWith("debug_")) {
                    name = "debug_" + name;
                }
                return resolveRemoteConfig().getString(stripJsonSuffix(name));
            } else {
                return getConfigFromStore(context, name);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * get a config string from offline config file in assets folder with given file name
     *
     * @param name file name
     * @return offline config
     */
    public String getOfflineConfig(String name) {
        Logger.info(TAG, "getOfflineConfig: " + name);
        String data = null;
        try {
            // The cache is checked first by the name without ".json", so the asset file is read at
            // most once while it stays cached.
            data = getOfflineString(stripJsonSuffix(name));
            if (!TextUtils.isEmpty(data)) {
                return data;
            }
            data = readAssetConfig(name);
            if (!TextUtils.isEmpty(data)) {
                try {
                    // Arrays and objects are parsed and re-serialised before caching; other text
                    // is cached as is. On a JSONException the error is reported and nothing is
                    // cached, but the raw data is still returned.
                    if (data.startsWith("[") && data.endsWith("]")) {
                        JSONArray jsonArray = new JSONArray(data);
                        offlineJson.put(stripJsonSuffix(name), jsonArray.toString());
                    } else if (data.startsWith("{") && data.endsWith("}")) {
                        JSONObject json = new JSONObject(data);
                        offlineJson.put(stripJsonSuffix(name), json.toString());
                    } else {
                        offlineJson.put(stripJsonSuffix(name), data);
                    }
                } catch (JSONException e) {
                    DeviceInfo.reportError(e);
                }
            }
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }
        return data;
    }

    private String getOfflineString(String name) {
        if (offlineJson.has(name)) {
            return offlineJson.optString(name);
        }
        return null;
    }

    private JSONObject getOfflineJsonObject(String name) {
        if (offlineJson.has(name)) {
            // optJSONObject returns null when the entry is a string cached by getOfflineConfig.
            // getOfflineJson then rereads the asset and replaces that entry with a JSONObject.
            return offlineJson.optJSONObject(name);
        }
        return null;
    }

    public JSONObject getOnlineJsonOnly(String name) {
        return getOnlineJson(name, false);
    }

    public JSONObject getOnlineJsonOrOffline(String name) {
        return getOnlineJson(name, true);
    }

    public JSONObject getOnlineJson(String name, boolean isIncludeOffline) {
        Logger.info(TAG, "getOnlineJson: " + name);
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        JSONObject onlineJson = null;
        String data = getOnlineString(name);
        if (!TextUtils.isEmpty(data)) {
            try {
                // Content that is not a JSON object, such as an array, fails here and leaves
                // onlineJson null, so the offline path is used when allowed.
                onlineJson = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (onlineJson != null) {
            return onlineJson;
        }

        return isIncludeOffline ? getOfflineJson(name) : null;
    }

    public JSONObject getOfflineJson(String name) {
        Logger.info(TAG, "getOfflineJson: " + name);
        JSONObject json = null;
        try {
            json = getOfflineJsonObject(stripJsonSuffix(name));
            if (json != null) {
                return json;
            }

            String data = readAssetConfig(name);
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            // Content that is not a JSON object throws here; the error is reported and null is
            // returned.
            json = new JSONObject(data);
            offlineJson.put(stripJsonSuffix(name), json);
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }
        return json;
    }

    public boolean isActionFinished() {
        // Each call logs the current flag, so polling writes one log line per check.
        Logger.info(TAG, "isActionFinished: " + actionFinished);
        return actionFinished;
    }

    public boolean isFetchSucceeded() {
        Logger.info(TAG, "isFetchSuccess: " + fetchSucceeded);
        return fetchSucceeded;
    }
}
