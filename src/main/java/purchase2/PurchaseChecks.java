/*
 * Blocking check that returns false for any listener, status and product type.
 */
package purchase2;

public abstract class PurchaseChecks {
    public static boolean isBlocked(OrderVerifyListener listener, int status, int productType) {
        return false;
    }
}
