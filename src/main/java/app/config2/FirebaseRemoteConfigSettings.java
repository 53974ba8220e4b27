/*
 * Immutable settings holding a fetch timeout and a minimum interval between fetches, both in
 * seconds, created only through the nested Builder. Builder setters reject negative values and
 * return the builder so calls can be chained. build copies the builder's current values into a new
 * settings object, so later setter calls do not change settings that were already built.
 */
package app.config2;

import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

/**
 * 远程配置的设置项
 * 1.超时时间:fetchTimeout,默认60s
 * 2.更新时间间隔:minimumFetchInterval
 * */
public class FirebaseRemoteConfigSettings {

    public static class Builder {

        /**
         * Used when setFetchTimeout is never called.
         */
        private long fetchTimeout = 60L;

        /**
         * Taken from the library fetch handler's default when setMinimumFetchInterval is never
         * called.
         */
        private long minimumFetchInterval =
                ConfigFetchHandler.DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS;

        /**
         * 构建FirebaseRemoteConfigSettings
         * */
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }

        /**
         * 设置远程配置的超时时间
         * @param seconds 单位:s
         * @return Builder用于链式调用
         * */
        public Builder setFetchTimeout(long seconds) {
            // Zero is accepted and only negative values fail. For example, -1 throws
            // IllegalArgumentException with -1 in the message, and the stored value stays
            // unchanged.
            if (seconds < 0) {
                throw new IllegalArgumentException(
                        String.format(
                                "Fetch connection timeout has to be a non-negative number. %d is an invalid"
                                        + " argument",
                                seconds));
            }
            this.fetchTimeout = seconds;
            return this;
        }

        /**
         * 设置获取远程配置的最小时间间隔
         * @param seconds 时间间隔,单位:s
         * @return Builder用于链式调用
         * */
        public Builder setMinimumFetchInterval(long seconds) {
            if (seconds < 0) {
                throw new IllegalArgumentException(
                        "Minimum interval between fetches has to be a non-negative number. "
                                + seconds
                                + " is an invalid argument");
            }
            this.minimumFetchInterval = seconds;
            return this;
        }
    }

    private final long fetchTimeout;
    private final long minimumFetchInterval;

    /**
     * 获取超时时间
     * */
    public long getFetchTimeout() {
        return this.fetchTimeout;
    }

    /**
     * 获取从server远程拉取配置的最小间隔
     * */
    public long getMinimumFetchInterval() {
        return this.minimumFetchInterval;
    }

    /**
     * Private, so the only way to get instances is Builder.build, which takes a snapshot of the
     * builder's fields at that moment.
     */
    private FirebaseRemoteConfigSettings(Builder builder) {
        this.fetchTimeout = builder.fetchTimeout;
        this.minimumFetchInterval = builder.minimumFetchInterval;
    }
}
