// Stand-in for the Maticoo SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.maticoo.sdk;

public class InitConfiguration {
    private final String appKey;

    private InitConfiguration(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public static class Builder {
        private String appKey;

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder logEnable(boolean enable) {
            return this;
        }

        public InitConfiguration build() {
            return new InitConfiguration(appKey);
        }
    }
}
