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

    /**
     * This app has no HMS product query after the check, so a ready environment starts nothing.
     */
    @Override
    public void onEnvReady() {
    }

    /**
     * The cached part of the request is all there is; none gives null.
     */
    @Override
    public void onEnvFailed(Exception e) {
        if (listener != null) {
            listener.onDetails(cachedList.isEmpty() ? null : cachedList);
        }
    }
}
