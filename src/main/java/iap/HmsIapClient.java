/*
 * Wraps the HMS IapClient behind an environment check. Each request method first validates its
 * input, then calls ensureEnvReady. ensureEnvReady creates the IapClient once and runs the
 * asynchronous isEnvReady task. The task's success or failure goes to a per-request
 * EnvReadyCallback (InitCallback2, PurchaseLaunchCallback or ObtainDetailsCallback), which decides
 * what the caller receives. Product details are served straight from cachedProducts when every
 * requested id is found there.
 */
package iap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import co.mellevel.lib.block_test.BlockTestManager;

import java.util.ArrayList;
import java.util.List;

import app.util.Logger;

public class HmsIapClient {
    private volatile boolean busy = false;
    private final List<ProductInfo> cachedProducts = new ArrayList<>();
    private final Object cacheLock = new Object();
    private IapClient iapClient;
    private volatile boolean initialized = false;
    private PurchaseListener purchaseListener = null;
    private List pendingRequests = new ArrayList<>();
    private boolean ready = false;

    /**
     * A null context returns before the check, so the callback is never called. The IapClient
     * comes from the first non-null context and is reused by later calls.
     */
    private void ensureEnvReady(Context context, boolean showError, EnvReadyCallback listener) {
        Logger.info("HmsIapClient", "envReady: invoked");
        if (context == null) {
            Logger.warn("HmsIapClient", "envReady: context is null");
            return;
        } else {
            if (this.iapClient == null) {
                Logger.info("HmsIapClient", "envReady: new IapClient");
                this.iapClient = Iap.getIapClient(context);
            }
            this.iapClient.isEnvReady()
                    .addOnSuccessListener(new EnvReadySuccessListener(this, listener))
                    .addOnFailureListener(new EnvReadyFailureListener(this, showError, context, listener));
        }
    }

    public void init(Context context) {
        // When block test type 7 is blocked, init does nothing and ready keeps its current value.
        if (BlockTestManager.isTypeBlocked(7)) {
            Logger.debug("TAG-BlockTestManager", "IAP function blocked! SKIP...");
        } else {
            Logger.info("HmsIapClient", "init: invoked");
            if (context == null) {
                Logger.warn("HmsIapClient", "init: context is null");
            } else {
                ensureEnvReady(context, false, new InitCallback2(this, context));
            }
        }
    }

    /**
     * False until an init environment check succeeds, and false again if a later one fails.
     */
    public boolean isReady() {
        return this.ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    public void launchPurchase(Activity activity, String productId, PurchaseListener listener) {
        Logger.info("HmsIapClient", "launchPurchase: invoked");
        // A null activity or an empty product id is reported at once as error 0 with "err",
        // without any check. A null listener receives nothing.
        if (activity == null) {
            Logger.warn("HmsIapClient", "launchPurchase: activity is null");
            if (listener != null) {
                listener.onPurchaseError(0, "err");
                return;
            }
        } else {
            if (!TextUtils.isEmpty(productId)) {
                ensureEnvReady(activity, true, new PurchaseLaunchCallback(this, activity, productId, listener));
                return;
            }
            Logger.warn("HmsIapClient", "launchPurchase: productId is empty");
            if (listener != null) {
                listener.onPurchaseError(0, "err");
                return;
            }
        }
    }

    public void obtainProductDetails(Context context, List<String> productIds, ProductDetailsListener listener) {
        Logger.info("HmsIapClient", "obtainProductDetail: invoked");
        if (context == null) {
            Logger.warn("HmsIapClient", "obtainProductDetail: context is null");
            if (listener != null) {
                listener.onDetails(null);
                return;
            }
        } else if (productIds == null || productIds.size() == 0) {
            Logger.warn("HmsIapClient", "obtainProductDetail: productIds is null");
            if (listener != null) {
                listener.onDetails(null);
                return;
            }
        } else {
            ArrayList<ProductInfo> cachedList = new ArrayList<>();
            // For each requested id, in request order, the scan takes the first cached entry with
            // that id, and every id must match to skip the check. With ids [a, b] and only a
            // cached, the list is [a], 1 of 2, so the check runs. With ids [a, a] and a cached,
            // [a, a] is served from cache.
            if (!this.cachedProducts.isEmpty()) {
                synchronized (this.cacheLock) {
                    for (int i = 0; i < productIds.size(); i++) {
                        for (ProductInfo info : this.cachedProducts) {
                            if (info != null && TextUtils.equals(info.getProductId(), productIds.get(i))) {
                                cachedList.add(info);
                                break;
                            }
                        }
                    }
                }
                if (cachedList.size() == productIds.size()) {
                    Logger.info("HmsIapClient", "obtainProductDetail: Cache Work!");
                    if (listener != null) {
                        listener.onDetails(cachedList);
                        return;
                    }
                    return;
                }
            }
            // The partly filled cachedList travels with the callback, so a failed check can still
            // return what was found.
            ensureEnvReady(context, false, new ObtainDetailsCallback(this, productIds, cachedList, listener));
        }
    }

    interface EnvReadyCallback {
        void onEnvReady();

        void onEnvFailed(Exception e);
    }

    public interface ProductDetailsListener {
        void onDetails(List<ProductInfo> list);
    }

    public interface PurchaseListener {
        void onPurchaseError(int errcode, String errdesc);
    }
}
