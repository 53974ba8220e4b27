package iap;

import android.app.Activity;

/**
 * Holds what is needed to launch a purchase once the IAP environment is confirmed ready.
 */
public final class PurchaseLaunchCallback implements HmsIapClient.EnvReadyCallback {
    public final HmsIapClient client;
    public final Activity activity;
    public final String productId;
    public final HmsIapClient.PurchaseListener listener;

    public PurchaseLaunchCallback(HmsIapClient hmsIapClient, Activity activity, String str, HmsIapClient.PurchaseListener purchaseListener) {
        this.client = hmsIapClient;
        this.activity = activity;
        this.productId = str;
        this.listener = purchaseListener;
    }
}
