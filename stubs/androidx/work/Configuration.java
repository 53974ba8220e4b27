// Stand-in for androidx.work:work-runtime's Configuration (AAR-only): built at start-up for
// WorkManager.initialize; nothing here reads the logging level it is given.
package androidx.work;

public final class Configuration {
    private Configuration() {
    }

    public static final class Builder {
        public Builder setMinimumLoggingLevel(int loggingLevel) {
            return this;
        }

        public Configuration build() {
            return new Configuration();
        }
    }
}
