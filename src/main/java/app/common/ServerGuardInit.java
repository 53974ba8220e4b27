/*
 * Starts ServerGuardManager with a config built from the Application, which uses the device region
 * from DeviceInfo as the host value and supplies no cache store.
 */
package app.common;

import app.fetch.FetchConfig;
import app.util.DeviceInfo;

import android.app.Application;

import co.mellevel.lib.serverguard.GuardConfig;
import co.mellevel.lib.serverguard.ServerGuardManager;

public abstract class ServerGuardInit {

    public static void init(Application app) {
        ServerGuardConfig guardConfig = new ServerGuardConfig(app);
        ServerGuardManager.getInstance().init(guardConfig);
    }


    private static class ServerGuardConfig extends GuardConfig {

        private final Application application;

        private ServerGuardConfig(Application app) {
            this.application = app;
        }

        @Override
        public Application getApplication() {
            return application;
        }

        @Override
        public String getHost() {
            // The region lookup runs on each call, not once at init.
            return DeviceInfo.getRegion(application);
        }

        @Override
        public FetchConfig getCacheStore() {
            // 不提供缓存
            return null;
        }
    }
}
