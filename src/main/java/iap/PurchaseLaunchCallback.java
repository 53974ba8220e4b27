/*
 * Carries an activity, a product id and a purchase listener into the environment check that
 * launchPurchase starts. Only a failed check acts here.
 */
package iap;

import android.app.Activity;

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

    /**
     * This app has no HMS purchase-intent step after the check, so a ready environment starts nothing.
     */
    @Override
    public void onEnvReady() {
    }

    @Override
    public void onEnvFailed(Exception e) {
        // A failed check is reported as error 0 with "env_not_ready"; with a null listener it goes
        // unreported.
        if (listener != null) {
            listener.onPurchaseError(0, "env_not_ready");
        }
    }
}
