/*
 * Inert PurchaseProxy chosen when no billing service can be used: it reports itself disabled, and
 * its other methods only log a warning and never call the listener.
 */
package purchase2;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class NonePurchase implements PurchaseProxy {
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void launchPurchase(Activity activity, String purchaseId, PurchaseListener listener) {
        Log.w("NonePurchase", "launchPurchase: ");
    }

    @Override
    public void obtainProductDetails(Context context, List<String> purchaseIds, ProductListListener listener) {
        Log.w("NonePurchase", "obtainProductDetail: ");
    }

    @Override
    public void init(Context context) {
        Log.w("NonePurchase", "init: ");
    }
}
