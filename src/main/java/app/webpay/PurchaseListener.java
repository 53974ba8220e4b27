/*
 * Callback for a purchase outcome: a payment id on success, nothing on failure.
 */
package app.webpay;

public interface PurchaseListener {
    void onSuccess(String paymentId);
    void onFailure();
}
