package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * BillingListener that ignores every event; screens override the ones they need.
 */
public class BillingListenerAdapter implements BillingListener {
    @Override
    public void onSetupFinished() {
    }

    @Override
    public void onSetupFailed(BillingError error) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public void onSkuDetailsLoaded(List<SkuDetails> skuDetails) {
    }

    @Override
    public void onSkuDetailsFailed(BillingError error) {
    }

    @Override
    public void onPurchaseFailed(BillingError error) {
    }

    @Override
    public void onValidPurchases(List<Purchase> purchases) {
    }

    @Override
    public void onVerifySuccess() {
    }

    @Override
    public void onVerifyFailed(Purchase purchase, BillingError error) {
    }
}
