/*
 * Adapts the app's BillingProxy, built on the Play Billing library, to the PurchaseProxy
 * interface, turning billing Purchase and SkuDetails objects into PurchaseData and ProductDetail.
 * A purchase is matched to the requested product by its first SKU only. When the billing flow
 * reports that the item is already owned, the owned purchases are queried, and a matching one is
 * delivered as a successful purchase instead of an error. Every listener call is guarded against a
 * null listener.
 */
package purchase2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.billing.BillingProxy;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

public class GmsPurchase implements PurchaseProxy {
    @Override
    public boolean isEnabled() {
        Logger.info("GmsPurchaseProxy", "isServerEnable: ");
        return BillingProxy.getInstance().isReady();
    }

    @Override
    public void launchPurchase(Activity activity, String purchaseId, PurchaseListener listener) {
        Logger.info("GmsPurchaseProxy", "launchPurchase: ");
        BillingProxy.getInstance().purchase(activity, purchaseId, new BillingProxy.PurchaseListener() {
            @Override
            public void onError(int code, String error) {
                Logger.info("GmsPurchaseProxy", "launchPurchase: onError");
                // Already owned: look for an owned purchase whose first SKU equals purchaseId; if
                // one is found it goes out through onPurchase and the error is dropped.
                if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    BillingProxy.getInstance().queryPurchases((code1, purchases) -> {
                        if (code1 == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                            int size = purchases.size();
                            for (int i = 0; i < size; i++) {
                                Purchase purchase = purchases.get(i);
                                if (purchase != null && TextUtils.equals(purchaseId, purchase.getSkus().get(0))) {
                                    PurchaseData purchaseData = new PurchaseData(purchase);
                                    if (listener != null) {
                                        listener.onPurchase(purchaseData);
                                    }
                                    return;
                                }
                            }
                        }

                        // Reached when the query failed, returned nothing or had no matching
                        // purchase; the original code and message are passed on, not the query's
                        // code1.
                        if (listener != null) {
                            listener.onError(code, error);
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onError(code, error);
                    }
                }
            }

            @Override
            public void onCanceled() {
                Logger.info("GmsPurchaseProxy", "launchPurchase: onCancel");
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public boolean onPurchased(Purchase purchase) {
                Logger.info("GmsPurchaseProxy", "launchPurchase: onPurchase");
                if (purchase != null && TextUtils.equals(purchase.getSkus().get(0), purchaseId)) {
                    PurchaseData purchaseData = new PurchaseData(purchase);
                    if (listener != null) {
                        listener.onPurchase(purchaseData);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void obtainProductDetails(Context context, List<String> purchaseIds, ProductListListener listener) {
        Logger.info("GmsPurchaseProxy", "init: ");
        // A null or empty SKU list reaches the listener as null rather than as an empty list;
        // otherwise each SkuDetails becomes one ProductDetail, in the same order.
        BillingProxy.getInstance().querySkuDetails(purchaseIds, skuDetailsList -> {
            List<ProductDetail> productDetails = null;
            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                Logger.info("GmsPurchaseProxy", "obtainProductDetail onSuccess size: " + skuDetailsList.size());
                productDetails = new ArrayList<>();
                for (SkuDetails skuDetail : skuDetailsList) {
                    productDetails.add(new ProductDetail(skuDetail));
                }
            }
            if (listener != null) {
                listener.onProductDetails(productDetails);
            }
        });
    }

    @Override
    public void init(Context context) {
        Logger.info("GmsPurchaseProxy", "init: ");
        BillingProxy.getInstance().init(context);
    }
}
