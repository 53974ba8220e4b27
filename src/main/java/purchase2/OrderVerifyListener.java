/*
 * Receives the outcome of a purchase verification: a failure with a numeric cause, or success.
 */
package purchase2;

public interface OrderVerifyListener {
    void onVerifyFailed(int cause);

    boolean hasPendingOrder(String orderId);

    boolean canRetry(int failTimes, int maxRetryTimes);

    void onSuccess();
}
