package callback;

/**
 * Listener for DeviceQueryTask; the task is only ever started without one.
 */
public interface QueryCallback {
}
