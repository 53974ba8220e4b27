/*
 * Reports whether a remote config fetch succeeded or failed.
 */
package app.config;

public interface RemoteConfigCallback {
    void onSuccess();

    void onFailure();
}
