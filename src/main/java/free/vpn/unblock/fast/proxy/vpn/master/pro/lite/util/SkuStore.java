package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.util;

import android.content.Context;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import storage.KeyValueStore;

/**
 * Keeps the last store details of each product, as the store's JSON under "sku_details_" + sku.
 */
public abstract class SkuStore {

    public static void saveSkuDetails(Context context, List<SkuDetails> skuDetailsList) {
        if (context == null || skuDetailsList == null) {
            return;
        }
        for (SkuDetails details : skuDetailsList) {
            if (details != null) {
                KeyValueStore.get(context).putString("sku_details_" + details.getSku(), details.getOriginalJson());
            }
        }
    }
}
