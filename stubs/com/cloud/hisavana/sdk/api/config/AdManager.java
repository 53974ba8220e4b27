// Stand-in for the HiSavana SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.cloud.hisavana.sdk.api.config;

import android.content.Context;

public final class AdManager {
    private static volatile AdConfig config;

    private AdManager() {
    }

    public static void init(Context context, AdConfig adConfig) {
        config = adConfig;
    }

    /** True after init with an app id. */
    public static boolean isInitialized() {
        return config != null && config.appId != null && !config.appId.isEmpty();
    }

    public static final class AdConfig {
        final String appId;

        AdConfig(String appId) {
            this.appId = appId;
        }
    }

    public static class AdConfigBuilder {
        private String appId;

        public AdConfigBuilder setDebug(boolean debug) {
            return this;
        }

        public AdConfigBuilder testRequest(boolean test) {
            return this;
        }

        public AdConfigBuilder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public AdConfig build() {
            return new AdConfig(appId);
        }
    }
}
