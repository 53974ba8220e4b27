/*
 * Used when remote config is blocked or neither service can be used. Every method logs an error
 * and then returns false, null or 0, or does nothing.
 */
package app.config;

import android.content.Context;
import android.util.Log;

public class NoopRemoteConfig implements RemoteConfigProvider {

    private static final String TAG = "RemoteConfigManager";

    @Override
    public long getFetchTimeMillis() {
        Log.e(TAG, "getFetchTimeMillis: NoneRemoteConfig");
        return 0;
    }

    @Override
    public boolean getBoolean(String key) {
        Log.e(TAG, "getBoolean: NoneRemoteConfig");
        return false;
    }

    @Override
    public String getString(String key) {
        Log.e(TAG, "getString: NoneRemoteConfig");
        return null;
    }

    @Override
    public void init(Context context) {
        Log.e(TAG, "init: NoneRemoteConfig");
    }

    @Override
    public void applyDefaultConfig(int resId) {
        Log.e(TAG, "applyDefaultConfig: NoneRemoteConfig");
    }

    @Override
    public void fetchRemoteConfig(Context context, long interval, RemoteConfigCallback callback) {
        // The callback is never invoked, so after this fetch RemoteConfigManager's actionFinished
        // and fetchSucceeded flags stay as they were.
        Log.e(TAG, "fetchRemoteConfig: NoneRemoteConfig");
    }

    @Override
    public long getIntervalInSeconds() {
        Log.e(TAG, "getIntervalInSeconds: NoneRemoteConfig");
        return 0;
    }
}
