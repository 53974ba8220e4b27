/*
 * Single-method callback receiving a message string; WebPayUi.startPay takes one.
 */
package app.webpay;

public interface ResultCallback {
    void onResult(String message);
}
