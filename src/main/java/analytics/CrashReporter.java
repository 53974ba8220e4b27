/*
 * Contract for crash backends that ErrorReporter selects and forwards exceptions to.
 */
package analytics;

public interface CrashReporter {
    void recordException(Throwable throwable);

    void setCrashlyticsCollectionEnabled(boolean enable);
}
