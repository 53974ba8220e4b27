/*
 * Receives the result of acknowledging one purchase and finishes BillingProxy's pending purchase:
 * on OK the stored listener learns of the purchase, otherwise it gets the error code and debug
 * message. In both cases the listener is then cleared through BillingProxy's package-level
 * accessors, so it hears only one outcome.
 */
package app.billing;

import app.util.Logger;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Built in onPurchasesUpdated for each unacknowledged purchase, holding the proxy and the purchase
 * to report.
 */
class PurchaseAcknowledgeListener implements AcknowledgePurchaseResponseListener {
    final BillingProxy billingProxy;
    final Purchase purchase;

    PurchaseAcknowledgeListener(BillingProxy billingProxy, Purchase purchase) {
        this.billingProxy = billingProxy;
        this.purchase = purchase;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Logger.info(BillingProxy.TAG_BILLING_PROXY, "onAcknowledgePurchaseResponse:<OK=0>-->" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (BillingProxy.getPurchaseListener(billingProxy) != null) {
                BillingProxy.getPurchaseListener(billingProxy).onPurchased(purchase);
                BillingProxy.setPurchaseListener(billingProxy, null);
            }
        } else {
            // A failed acknowledgement is reported as an error even though the purchase itself
            // went through.
            if (BillingProxy.getPurchaseListener(billingProxy) != null) {
                BillingProxy.getPurchaseListener(billingProxy).onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                BillingProxy.setPurchaseListener(billingProxy, null);
            }
        }
    }
}
