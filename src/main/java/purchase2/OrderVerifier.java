/*
 * Single entry point for verifying a purchase: it rejects bad input with numeric failure causes,
 * refuses a token already being verified, and routes the rest to the HMS or Play verifier by
 * channel type. A token stays pending from dispatch until removePending is called with it, so a
 * second call with the same token is refused with cause 5 meanwhile. In one case verification
 * waits for a RetryActivateTask callback.
 */
package purchase2;

import app.billing.BillingOrderApi;
import app.util2.AppTypeUtil;
import app.vpn.VpnUserState;
import app.vpn2.RetryActivateTask;

import android.content.Context;
import android.text.TextUtils;

import iap.HmsOrderVerifier;

import java.util.HashSet;

import app.util.Logger;

public class OrderVerifier {
    private static volatile OrderVerifier instance;
    /**
     * Holds the purchase tokens of verifications in flight; entries are added in
     * verifyOrderInternal and leave only through removePending.
     */
    private HashSet pendingOrders;

    private OrderVerifier() {
        pendingOrders = new HashSet();
    }

    public static OrderVerifier getInstance() {
        if (instance == null) {
            synchronized (OrderVerifier.class) {
                if (instance == null) {
                    instance = new OrderVerifier();
                }
            }
        }
        return instance;
    }

    public void removePending(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return;
        }

        if (!pendingOrders.isEmpty()) {
            pendingOrders.remove(orderId);
        }
    }

    public void verifyOrder(Context context, PurchaseData purchase, OrderVerifyListener listener) {
        Logger.info("VerifyOrderProxy", "verifyOrder: invoked");
        // Checks run in order, and each failure returns at once: a null context gives cause 7, a
        // missing purchase or token gives 2, a pending token gives 5, and a purchase not in the
        // PURCHASED state gives 3.
        if (context == null) {
            Logger.error("VerifyOrderProxy", "verifyOrder: context is null!!!");
            if (listener != null) {
                listener.onVerifyFailed(7);
            }
            return;
        }

        if (purchase == null || TextUtils.isEmpty(purchase.getPurchaseToken())) {
            Logger.error("VerifyOrderProxy", "verifyOrder: purchaseData is null!!!");
            if (listener != null) {
                listener.onVerifyFailed(2);
            }
            return;
        }

        if (pendingOrders.contains(purchase.getPurchaseToken())) {
            Logger.info("VerifyOrderProxy", "verifyOrder: purchase is verifying!!");
            if (listener != null) {
                listener.onVerifyFailed(5);
            }
            return;
        }

        if (!purchase.isSubValid()) {
            Logger.error("VerifyOrderProxy", "verifyOrder: purchaseData is NOT Valid !! ");
            if (listener != null) {
                listener.onVerifyFailed(3);
            }
            return;
        }

        // With no user info yet, AppTypeUtil.isPaidTierB true and a bypass config present,
        // dispatch waits for RetryActivateTask's result; the token is not pending until then, so a
        // repeat call in the meantime is not refused.
        if (VpnUserState.userInfo == null && AppTypeUtil.isPaidTierB(context) && RetryActivateTask.hasBypassConfig()) {
            final OrderVerifier verifier = this;
            RetryActivateTask.registerCallback(result -> verifier.onPolicyResult(context, purchase, listener, result));
            return;
        }

        verifyOrderInternal(context, purchase, listener);
    }

    private void verifyOrderInternal(Context context, PurchaseData purchase, OrderVerifyListener listener) {
        // The token is marked pending before dispatch; for an unknown channel it is removed again
        // and the listener gets no callback.
        pendingOrders.add(purchase.getPurchaseToken());
        if (purchase.getChannelType() == PurchaseData.CHANNEL_TYPE_HMS) {
            Logger.info("VerifyOrderProxy", "verifyHmsOrder:");
            HmsOrderVerifier.verifyOrder(context, purchase, listener);
        } else if (purchase.getChannelType() == PurchaseData.CHANNEL_TYPE_GMS) {
            Logger.info("VerifyOrderProxy", "verifyGpOrder: ");
            BillingOrderApi.verify(context, purchase, listener);
        } else {
            Logger.error("VerifyOrderProxy", "verifyOrder: purchase Channel Type is NOT Valid !!");
            removePending(purchase.getPurchaseToken());
        }
    }

    /**
     * A true result runs the normal dispatch; false fails with cause 8.
     */
    private void onPolicyResult(Context context, PurchaseData purchase, OrderVerifyListener listener, boolean result) {
        if (result) {
            verifyOrderInternal(context, purchase, listener);
            return;
        }

        if (listener != null) {
            listener.onVerifyFailed(8);
        }
    }
}
