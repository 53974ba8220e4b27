package iap;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the requested ids and any partial cache hits so a product query can continue after the
 * environment check.
 */
public final class ObtainDetailsCallback implements HmsIapClient.EnvReadyCallback {
    public final HmsIapClient client;
    public final List productIds;
    public final ArrayList cachedList;
    public final HmsIapClient.ProductDetailsListener listener;

    public ObtainDetailsCallback(HmsIapClient hmsIapClient, List list, ArrayList arrayList, HmsIapClient.ProductDetailsListener productDetailsListener) {
        this.client = hmsIapClient;
        this.productIds = list;
        this.cachedList = arrayList;
        this.listener = productDetailsListener;
    }
}
