// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener; no store on this build.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
