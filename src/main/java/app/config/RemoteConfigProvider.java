package app.config;

import android.content.Context;

/**
 * Common interface over the remote config backends so the manager can choose one at runtime.
 */
public interface RemoteConfigProvider {
    /**
     * @return the last fetch timestamp
     */
    long getFetchTimeMillis();

    /**
     * @param key the parameter key to get
     * @return the boolean value corresponding to the parameter key
     */
    boolean getBoolean(String key);

    /**
     * get a {@link String} value for the given key
     *
     * @param key Parameter key
     * @return the Parameter value corresponding to the key, Type is a String
     */
    String getString(String key);

    /**
     * Initialize the remote configuration service provider
     *
     * @param context context of application
     */
    void init(Context context);

    /**
     * Apply default configuration
     *
     * @param resId configuration resource id
     */
    void applyDefaultConfig(int resId);

    /**
     * Fetch remote configuration from online
     *
     * @param context  context of application
     * @param interval fetch interval
     */
    void fetchRemoteConfig(Context context, long interval, RemoteConfigCallback callback);

    /**
     * Get the default fetch interval.
     *
     * @return the default fetch interval
     */
    long getIntervalInSeconds();
}
