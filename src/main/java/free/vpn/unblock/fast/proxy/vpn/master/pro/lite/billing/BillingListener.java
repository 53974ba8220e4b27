package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Events of BillingAgent, reported to the screen that set itself as listener.
 */
public interface BillingListener {
    void onSetupFinished();

    void onSetupFailed(BillingError error);

    void onServiceDisconnected();

    void onSkuDetailsLoaded(List<SkuDetails> skuDetails);

    void onSkuDetailsFailed(BillingError error);

    void onPurchaseFailed(BillingError error);

    void onValidPurchases(List<Purchase> purchases);

    void onVerifySuccess();

    void onVerifyFailed(Purchase purchase, BillingError error);
}
