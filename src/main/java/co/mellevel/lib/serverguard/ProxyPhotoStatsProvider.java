/*
 * Hands out a ProxyPhotoStats for an application, returning the held instance when one is set and
 * otherwise building a new one.
 */
package co.mellevel.lib.serverguard;

import android.app.Application;

abstract class ProxyPhotoStatsProvider {
    private static ProxyPhotoStats instance;

    static ProxyPhotoStats getInstance(Application application) {
        return instance != null ? instance : new ProxyPhotoStats(application);
    }
}
