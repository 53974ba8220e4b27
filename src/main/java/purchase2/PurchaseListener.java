/*
 * Outcome callbacks for one purchase attempt, including closing the block dialog.
 */
package purchase2;

public interface PurchaseListener {
    void onCancel();

    void onDismiss();

    void onError(int errorCode, String errorMsg);

    void onPurchase(PurchaseData purchase);
}
