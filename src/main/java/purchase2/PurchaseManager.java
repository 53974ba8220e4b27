/*
 * Singleton front for in-app purchases: it picks one PurchaseProxy on first use and forwards init,
 * product queries and purchases to it. The choice goes in this order: NonePurchase when block test
 * type 7 is blocked, HmsPurchase when the device has HMS and ProductInfoChecker.isHmsEnabled is
 * true, GmsPurchase when GMS is available, and NonePurchase otherwise. The choice is cached and
 * never revisited. When the stored IAP status is BANNED or WARNING, a purchase first shows a
 * dialog the user cannot cancel, and only WARNING lets the user go on to buy.
 */
package purchase2;

import channel.ChannelChecker;
import channel.ProductInfoChecker;

import app.vpn.VpnSettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.net.ApiStatus;

import java.util.List;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import app.util.DeviceInfo;
import app.util.Logger;

public class PurchaseManager {

    private static volatile PurchaseManager instance;
    private PurchaseProxy proxy;

    private PurchaseManager() {
    }

    public static PurchaseManager getInstance() {
        if (instance == null) {
            synchronized (PurchaseManager.class) {
                if (instance == null)
                    instance = new PurchaseManager();
            }
        }
        return instance;
    }

    private PurchaseProxy getProxy(Context context) {
        if (proxy == null) {
            if (BlockTestManager.isTypeBlocked(7)) {
                Logger.debug("TAG-BlockTestManager", "IAP function blocked! SKIP...");
                proxy = new NonePurchase();
            } else if (DeviceInfo.isHmsService(context) && ProductInfoChecker.isHmsEnabled()) {
                proxy = new HmsPurchase();
            } else if (ChannelChecker.isGmsAvailable()) {
                proxy = new GmsPurchase();
            } else {
                proxy = new NonePurchase();
            }
        }
        return proxy;
    }

    /**
     * 初始化IAP
     */
    public void init2(Context context) {
        getProxy(context).init(context);
    }

    /**
     * IAP 类型，是否可用
     */
    public boolean isServerEnable() {
        if (proxy != null) {
            return proxy.isEnabled();
        }
        return false;
    }

    /**
     * 购买
     */
    public void launchPurchase(Activity activity, String purchaseId, PurchaseListener listener) {
        if (VpnSettings.getIapBannedStatus(activity) == ApiStatus.BANNED
                || VpnSettings.getIapBannedStatus(activity) == ApiStatus.WARNING) {
            showBlockDialog(activity, purchaseId, listener);
            return;
        }

        getProxy(activity).launchPurchase(activity, purchaseId, listener);
    }

    /**
     * 查询商品信息
     */
    public void obtainProductDetails(Context context, List<String> purchaseIds, ProductListListener listener) {
        getProxy(context).obtainProductDetails(context, purchaseIds, listener);
    }

    private void showBlockDialog(Activity activity, String purchaseId, PurchaseListener listener) {
        // A finishing activity gets no dialog, and in that case the listener is never called.
        if (activity.isFinishing()) {
            return;
        }

        final PurchaseManager purchaseManager = this;
        DialogInterface.OnClickListener callback = (dialog, which) ->
                purchaseManager.onDialogClick(activity, purchaseId, listener, dialog, which);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.note);
        String message = VpnSettings.getBannedMessage(activity);
        // A stored message wins; without one, the text depends on whether the ban type is a policy
        // block.
        if (TextUtils.isEmpty(message)) {
            if (VpnSettings.getBannedType(activity) == ApiStatus.TYPE_POLICY_BLOCK.value()) {
                message = activity.getString(R.string.txt_policy_block);
            } else {
                message = activity.getString(R.string.txt_restricted_block);
            }
        }
        builder.setMessage(message);
        // The status is read again here: WARNING offers upgrade and cancel through onDialogClick,
        // and anything else gets a single OK that dismisses the dialog and calls onDismiss.
        if (VpnSettings.getIapBannedStatus(activity) == ApiStatus.WARNING) {
            builder.setPositiveButton(R.string.upgrade, callback);
            builder.setNegativeButton(R.string.cancel, callback);
        } else {
            builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            });
        }
        // The dialog cannot be cancelled, so every way out goes through a button handler.
        builder.setCancelable(false);
        builder.show();
    }

    private void onDialogClick(Activity activity, String sku, PurchaseListener listener, DialogInterface dialog, int which) {
        // Upgrade goes straight to the proxy's purchase flow without the ban check; any other
        // button dismisses the dialog and reports onDismiss.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            getProxy(activity).launchPurchase(activity, sku, listener);
            return;
        }

        dialog.dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
