/*
 * Reads and fetches remote configuration through Firebase Remote Config for the
 * RemoteConfigProvider interface. Every read goes to the FirebaseRemoteConfig singleton, so it
 * returns whatever values were last activated. A fetch first sets the minimum fetch interval and
 * then runs fetchAndActivate. On success, each non-empty value is copied as a string into the
 * KvStoreHolder store under its own key, and only then does the callback's onSuccess run.
 */
package app.config;

import app.util.KvStoreHolder;
import app.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.Map;

public class GmsRemoteConfig implements RemoteConfigProvider {
    @Override
    public long getFetchTimeMillis() {
        return FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis();
    }

    @Override
    public boolean getBoolean(String key) {
        // A null or empty key skips the Firebase lookup and returns false.
        if (!TextUtils.isEmpty(key)) {
            boolean value = FirebaseRemoteConfig.getInstance().getBoolean(key);
            Logger.info("GmsRemoteConfig", "getBoolean %s : " + value, key);
            return value;
        } else {
            return false;
        }
    }

    @Override
    public String getString(String key) {
        // A null or empty key returns null, which RemoteConfigManager treats the same as a missing
        // value.
        if (!TextUtils.isEmpty(key)) {
            String value = FirebaseRemoteConfig.getInstance().getString(key);
            Logger.logLongInfo("GmsRemoteConfig", "getString: " + key + " = " + value);
            return value;
        } else {
            return null;
        }
    }

    @Override
    public void applyDefaultConfig(int resId) {
        // Only positive resource ids are passed to Firebase; zero or negative ids only log a
        // warning.
        if (resId > 0) {
            // The returned task is not awaited, so this method returns before the defaults are
            // set.
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(resId);
        } else {
            Logger.warn("GmsRemoteConfig", "applyDefaultConfig: resourceId unavailable");
        }
    }

    @Override
    public void fetchRemoteConfig(Context context, long cacheDuration, final RemoteConfigCallback callback) {
        Logger.info("GmsRemoteConfig", "fetchRemoteConfig intervalSeconds: " + cacheDuration);
        // A negative cacheDuration selects the default interval, e.g. -1 becomes 7200, or 3 when
        // Logger.isLoggable(3). Zero is kept, which is what reFetchConfig passes.
        final long duration = cacheDuration < 0 ? getIntervalInSeconds() : cacheDuration;
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(duration).build());
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Logger.info("GmsRemoteConfig", "fetchRemoteConfig onComplete: Success");
                Logger.debug("TAG-BlockTestManager", "Cache all configs");
                // The copied values let RemoteConfigManager.getConfigFromStore serve them later by
                // key on devices where getOnlineString does not query a provider.
                Map<String, FirebaseRemoteConfigValue> configMap = remoteConfig.getAll();
                for (String key : configMap.keySet()) {
                    FirebaseRemoteConfigValue configValue = configMap.get(key);
                    if (configValue != null) {
                        String jsonString = configValue.asString();
                        if (!TextUtils.isEmpty(jsonString)) {
                            KvStoreHolder.getKvStore(context).encode(key, jsonString);
                        }
                    }
                }
                // A null callback is allowed; the values are still activated and copied.
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                Logger.info("GmsRemoteConfig", "fetchRemoteConfig onComplete: Failure");
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    @Override
    public long getIntervalInSeconds() {
        return RemoteConfigDefaults.defaultIntervalSeconds(this);
    }

    @Override
    public void init(Context context) {
        // With a null context FirebaseApp is not initialised and only a warning is logged.
        if (context != null) {
            com.google.firebase.FirebaseApp.initializeApp(context);
        } else {
            Logger.warn("GmsRemoteConfig", "init: context is null");
        }
    }
}
