/*
 * Reads and fetches remote configuration through AppGallery Connect Remote Config. Reads go to the
 * AGConnectConfig singleton. A fetch hands its result to FetchSuccessListener, which applies the
 * values, stores the fetch time under "hms_last_fetch_timestamp" and reports success;
 * FetchFailureListener reports failure. init is meant to run first so that AGConnectInstance holds
 * the context.
 */
package app.config;

import app.util.KvStoreHolder;
import app.util.Logger;

import android.content.Context;
import android.text.TextUtils;

import com.mellevel.spkv.SpKV;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;

public class HmsRemoteConfig implements RemoteConfigProvider {
    @Override
    public long getFetchTimeMillis() {
        // The fetch time is read from the value FetchSuccessListener stored, not from the SDK.
        // When there is no store it is 0, the same as never fetched.
        SpKV spKV = KvStoreHolder.getKvStore(null);
        return spKV != null ? spKV.decodeLong("hms_last_fetch_timestamp") : 0;
    }

    @Override
    public boolean getBoolean(String key) {
        // A null or empty key returns false without querying the SDK.
        if (!TextUtils.isEmpty(key)) {
            boolean value = AGConnectConfig.getInstance().getValueAsBoolean(key);
            Logger.info("HmsRemoteConfig", "getBoolean %s : " + value, key);
            return value;
        } else {
            return false;
        }
    }

    @Override
    public String getString(String key) {
        if (!TextUtils.isEmpty(key)) {
            String value = AGConnectConfig.getInstance().getValueAsString(key);
            Logger.logLongInfo("HmsRemoteConfig", "getString: " + key + " = " + value);
            return value;
        } else {
            return null;
        }
    }

    @Override
    public void applyDefaultConfig(int resId) {
        // Same rule as the Firebase provider: only positive resource ids are applied.
        if (resId > 0) {
            AGConnectConfig.getInstance().applyDefault(resId);
        } else {
            Logger.warn("HmsRemoteConfig", "applyDefaultConfig: resourceId unavailable");
        }
    }

    @Override
    public void fetchRemoteConfig(Context context, long cacheDuration, RemoteConfigCallback callback) {
        Logger.info("HmsRemoteConfig", "fetchRemoteConfig intervalSeconds: " + cacheDuration);
        // A negative cacheDuration is replaced by the default interval; zero and positive values
        // are used as given.
        final long duration = cacheDuration < 0 ? getIntervalInSeconds() : cacheDuration;
        AGConnectConfig instance = AGConnectConfig.getInstance();
        // Fetched values take effect only when the success listener calls apply, before the
        // callback's onSuccess.
        instance.fetch(duration)
                .addOnSuccessListener(new FetchSuccessListener(instance, context, callback))
                .addOnFailureListener(new FetchFailureListener(callback));
    }

    @Override
    public long getIntervalInSeconds() {
        return RemoteConfigDefaults.defaultIntervalSeconds(this);
    }

    @Override
    public void init(Context context) {
        RemoteConfigDefaults.setup(this, context);
    }
}
