/*
 * Store-neutral purchase operations that PurchaseManager calls, implemented for Play, for HMS and
 * for a disabled case.
 */
package purchase2;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public interface PurchaseProxy {

    boolean isEnabled();

    void launchPurchase(Activity activity, String purchaseId, PurchaseListener listener);

    void obtainProductDetails(Context context, List<String> purchaseIds, ProductListListener listener);

    void init(Context context);
}
