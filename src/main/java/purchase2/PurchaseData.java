/*
 * Snapshot of one store purchase copied from a Play Billing Purchase: token, signature, order id,
 * first SKU, time, state and auto-renew flag. subValid is derived once here as whether the state
 * is PURCHASED, and OrderVerifier relies on it, on the token and on the channel type. Only the
 * Play constructor exists, so channelType keeps its GMS default.
 */
package purchase2;

import com.android.billingclient.api.Purchase;

public class PurchaseData {
    private int channelType = CHANNEL_TYPE_GMS;
    private long purchaseTime;
    private String productId;
    private String purchaseToken;
    private String signature;
    private String orderId;
    private String subscriptionId;
    private boolean subValid;
    private boolean autoRenewing;
    private int purchaseState;

    /**
     * Channel ids compared in OrderVerifier and set in ProductDetail; they are package-private, so
     * only purchase2 code can name them.
     */
    static final int CHANNEL_TYPE_GMS = 1;
    static final int CHANNEL_TYPE_HMS = 2;

    public PurchaseData(Purchase purchase) {
        purchaseState = purchase.getPurchaseState();
        // Only the first SKU is kept, which matches how GmsPurchase compares purchases with the
        // requested id.
        productId = purchase.getSkus().get(0);
        purchaseToken = purchase.getPurchaseToken();
        orderId = purchase.getOrderId();
        subValid = (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        autoRenewing = purchase.isAutoRenewing();
        purchaseTime = purchase.getPurchaseTime();
        signature = purchase.getSignature();
    }

    public int getChannelType() {
        return channelType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }


    public boolean isSubValid() {
        return subValid;
    }

    @Override
    public String toString() {
        return "PurchaseData{" +
                "channelType=" + channelType +
                ", purchaseTime=" + purchaseTime +
                ", productId='" + productId + '\'' +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signature='" + signature + '\'' +
                ", orderID='" + orderId + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", subValid=" + subValid +
                ", autoRenewing=" + autoRenewing +
                ", purchaseState=" + purchaseState +
                '}';
    }
}
