/*
 * Adapts HmsIapClient to the PurchaseProxy interface, creating the client lazily and keeping it
 * for the life of this object. The purchase callback given to the client overrides only
 * onPurchaseError, which it relays to the listener's onError. Product details come back as
 * ProductInfo and are converted to ProductDetail.
 */
package purchase2;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.iap.entity.ProductInfo;

import iap.HmsIapClient;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

public class HmsPurchase implements PurchaseProxy {

    private HmsIapClient hmsHelper;

    /**
     * Every public method goes through here, so the client exists before isEnabled, init or any
     * other call uses it.
     */
    private HmsIapClient getHelper() {
        if (hmsHelper == null) {
            hmsHelper = new HmsIapClient();
        }
        return hmsHelper;
    }

    @Override
    public boolean isEnabled() {
        return getHelper().isReady();
    }

    @Override
    public void launchPurchase(Activity activity, String purchaseId, PurchaseListener listener) {
        Logger.info("HmsPurchaseProxy", "launchPurchase: invoked");
        getHelper().launchPurchase(activity, purchaseId, new HmsIapClient.PurchaseListener() {
            @Override
            public void onPurchaseError(int errorCode, String errorMsg) {
                Logger.info("HmsPurchaseProxy", "launchPurchase: onError");
                if (listener != null) {
                    listener.onError(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void obtainProductDetails(Context context, List<String> purchaseIds, ProductListListener listener) {
        Logger.info("HmsPurchaseProxy", "obtainProductDetail: invoked");
        getHelper().obtainProductDetails(context, purchaseIds, productInfos -> deliverProductDetails(listener, productInfos));
    }

    /**
     * Same conversion as the Play path: a null or empty ProductInfo list reaches the listener as
     * null; otherwise there is one ProductDetail per ProductInfo, in order.
     */
    private static void deliverProductDetails(ProductListListener listener, List<ProductInfo> productInfos) {
        List<ProductDetail> products = null;
        if (productInfos != null && productInfos.size() > 0) {
            Logger.info("HmsPurchaseProxy", "obtainProductDetail onSuccess size: " + productInfos.size());
            products = new ArrayList<>();
            for (ProductInfo productInfo : productInfos) {
                ProductDetail productDetail = new ProductDetail(productInfo);
                products.add(productDetail);
            }
        }

        if (listener != null) {
            listener.onProductDetails(products);
        }
    }

    @Override
    public void init(Context context) {
        Logger.info("HmsPurchaseProxy", "init: invoked");
        getHelper().init(context);
    }
}
