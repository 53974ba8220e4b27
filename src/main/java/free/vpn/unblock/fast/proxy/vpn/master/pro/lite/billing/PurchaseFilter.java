package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;

/**
 * Drops purchases that do not belong to this app.
 */
public abstract class PurchaseFilter {
    /**
     * True when the purchase names another package than the app's own.
     */
    public static boolean isExcluded(Activity activity, Purchase purchase) {
        return !TextUtils.equals(activity.getPackageName(), purchase.getPackageName());
    }
}
