/*
 * Settings the manager reads at init: host, debug flag (off unless overridden), fetch cache config
 * and application.
 */
package co.mellevel.lib.serverguard;

import android.app.Application;

import app.fetch.FetchConfig;

public abstract class GuardConfig {
    public abstract String getHost();

    public boolean isDebug() {
        return false;
    }

    public abstract FetchConfig getCacheStore();

    public abstract Application getApplication();
}
