// Stand-in for Google Play Billing's BillingClientStateListener; no store on this build.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
