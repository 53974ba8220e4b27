package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import purchase2.OrderVerifier;
import purchase2.OrderVerifyListener;
import purchase2.PurchaseData;

/**
 * Server check of one store purchase, through the same order verification as the paywall. A failure
 * that never got a server answer (cause 0) is reported as 1002, which the screen offers to retry.
 */
public class VerifyPurchaseTask implements Runnable {
    private final Activity activity;
    private final Purchase purchase;
    private final BillingListener listener;

    public VerifyPurchaseTask(Activity activity, Purchase purchase, BillingListener listener) {
        this.activity = activity;
        this.purchase = purchase;
        this.listener = listener;
    }

    @Override
    public void run() {
        OrderVerifier.getInstance().verifyOrder(activity, new PurchaseData(purchase), new OrderVerifyListener() {
            @Override
            public void onVerifyFailed(int cause) {
                if (listener != null) {
                    listener.onVerifyFailed(purchase, new BillingError(cause == 0 ? 1002 : cause, ""));
                }
            }

            @Override
            public boolean hasPendingOrder(String orderId) {
                return false;
            }

            @Override
            public boolean canRetry(int failTimes, int maxRetryTimes) {
                return false;
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onVerifySuccess();
                }
            }
        });
    }
}
