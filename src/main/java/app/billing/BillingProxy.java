/*
 * Wraps a single Play Billing client for subscription purchases, product-detail lookups and
 * queries of owned subscriptions. Each public operation first passes through startConnection,
 * which reports through a one-shot callback whether the client is connected, and then continues on
 * an async chain of private helpers. A purchase goes startConnection, launchWhenReady,
 * querySkuDetail, queryPurchases, launchUpgradeFlow, launchBillingFlow, and its outcome returns
 * through onPurchasesUpdated. Product details are kept in a shared cache guarded by cacheLock. The
 * pending PurchaseListener is kept in one field that is cleared after its first notification. init
 * must run first, because until it builds the client every connection attempt reports false.
 */
package app.billing;

import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import co.mellevel.lib.block_test.BlockTestManager;
import co.mellevel.lib.stat.StatAgent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import purchase.PurchaseConfig2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingProxy {
    static final String TAG_BILLING_PROXY = "BillingProxy";

    /**
     * Receives the outcome of one startConnection attempt: true only when the client is already
     * connected or setup finished with response OK.
     */
    private interface ConnectionCallback {
        void onConnectionResult(boolean isConnected);
    }

    public interface PurchaseListener {
        boolean onPurchased(Purchase purchase);

        void onCanceled();

        void onError(int responseCode, String message);
    }

    /**
     * Used to deliver purchase-query results on the main thread, whatever thread the billing
     * library answers on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every SkuDetails list returned by a successful query is appended here, so it grows across
     * queries; reads and writes of its contents happen under cacheLock.
     */
    private final ArrayList skuDetailsCache = new ArrayList<SkuDetails>();
    private final Object cacheLock = new Object();
    public interface SkuDetailsListCallback {
        void onSkuDetailsResult(@Nullable List<SkuDetails> skuDetails);
    }

    public interface SkuDetailCallback {
        void onSkuDetailResult(@Nullable SkuDetails skuDetails);
    }

    public interface PurchasesQueryCallback {
        void onPurchasesResult(int responseCode, List<Purchase> purchases);
    }

    /**
     * Runs once the connection outcome is known; when not connected the caller gets null at once
     * instead of an empty list.
     */
    private void querySubsSkuDetails(List<String> productIdList, SkuDetailsListCallback skuDetailsCb, boolean isConnected) {
        if (isConnected) {
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(productIdList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(skuDetailsParams.build(), (result, list) -> onSkuDetailsResponse(skuDetailsCb, result, list));
        } else {
            if (skuDetailsCb != null) {
                skuDetailsCb.onSkuDetailsResult(null);
            }
        }
    }

    /**
     * A null callback makes the call only warm the cache, which is how preQuerySkuDetails uses it.
     * An empty id list answers null without connecting.
     */
    public void querySkuDetails(List<String> productIdList, @Nullable SkuDetailsListCallback skuDetailsCb) {
        Logger.info(TAG_BILLING_PROXY, "querySkuDetailsAsync: " + productIdList);
        if (productIdList.isEmpty()) {
            if (skuDetailsCb != null) {
                skuDetailsCb.onSkuDetailsResult(null);
            }
            return;
        }
        // 尝试从缓存中获取
        if (!skuDetailsCache.isEmpty()) {
            synchronized (cacheLock) {
                ArrayList cacheItems = new ArrayList<SkuDetails>();
                for (int i = 0; i < productIdList.size(); i++) {
                    for (Object e : skuDetailsCache) {
                        SkuDetails skuDetail = (SkuDetails) e;
                        if (skuDetail != null && TextUtils.equals(skuDetail.getSku(), productIdList.get(i))) {
                            cacheItems.add(skuDetail);
                            break;
                        }
                    }
                }
                // Only a full match is served from cache, and then the callback runs synchronously
                // on the calling thread.
                if (cacheItems.size() == productIdList.size()) {
                    Logger.info(TAG_BILLING_PROXY, "querySkuDetailsAsync: Cache Work!");
                    if (skuDetailsCb != null) {
                        skuDetailsCb.onSkuDetailsResult(cacheItems);
                    }
                    return;
                }
            }
        }

        startConnection(isConnected -> querySubsSkuDetails(productIdList, skuDetailsCb, isConnected));
    }

    /**
     * Handed to the BillingClient builder in init, so the library sends every purchase update to
     * onPurchasesUpdated.
     */
    private final PurchasesUpdatedListener purchasesListener = this::onPurchasesUpdated;
    /**
     * Listener of the purchase flow in progress. Only launchUpgradeFlow sets it, and it is nulled
     * after its first notification, so a later purchase replaces an earlier one that was never
     * answered.
     */
    private PurchaseListener purchaseListener;
    private BillingClient billingClient;
    private static volatile BillingProxy instance;

    private BillingProxy() {
    }

    /**
     * Reports false at once when init has not built a client, and true at once when the client is
     * already connected; otherwise it starts a connection and waits for the library's callback.
     */
    private void startConnection(final ConnectionCallback mConnectionCallback) {
        if (billingClient == null) {
            Logger.warn(TAG_BILLING_PROXY, "startConnection: mBillingClient is null");
            if (mConnectionCallback != null) {
                mConnectionCallback.onConnectionResult(false);
            }
            return;
        }
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            Logger.info(TAG_BILLING_PROXY, "startConnection: already connect!");
            if (mConnectionCallback != null) {
                mConnectionCallback.onConnectionResult(true);
            }
            return;
        }
        // The library may call onBillingSetupFinished and later onBillingServiceDisconnected for
        // the same attempt. This wrapper passes only the first outcome to the caller and just logs
        // later ones, so a setup that succeeded and later dropped never restarts the caller's
        // chain with false.
        ConnectionCallback filter = new ConnectionCallback() {
            boolean callbackDone = false;

            @Override
            public void onConnectionResult(boolean isConnected) {
                if (!callbackDone) {
                    callbackDone = true;
                    if (mConnectionCallback != null) {
                        mConnectionCallback.onConnectionResult(isConnected);
                    }
                } else {
                    Logger.warn(TAG_BILLING_PROXY, "startConnection: filter re-callback, isConnected: " + isConnected);
                }
            }
        };
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG_BILLING_PROXY, "onBillingServiceDisconnected: ");
                filter.onConnectionResult(false);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.w(TAG_BILLING_PROXY, "onBillingSetupFinished: " + billingResult.getResponseCode());
                filter.onConnectionResult(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
            }
        });
    }


    /**
     * Double-checked locking; the volatile field makes sure other threads see a fully built
     * instance.
     */
    public static BillingProxy getInstance() {
        if (instance == null) {
            synchronized (BillingProxy.class) {
                if (instance == null) {
                    instance = new BillingProxy();
                }
            }
        }
        return instance;
    }

    /**
     * Package-level accessors that let PurchaseAcknowledgeListener read and clear the pending
     * listener after an acknowledgement.
     */
    static PurchaseListener getPurchaseListener(BillingProxy proxy) {
        return proxy.purchaseListener;
    }

    static void setPurchaseListener(BillingProxy proxy, PurchaseListener listener) {
        proxy.purchaseListener = listener;
    }

    /**
     * Builds the client at most once, with the application context, so the singleton holds no
     * Activity. Returns early without a client when BlockTestManager reports type 7 blocked or
     * context is null, and every later call then fails through startConnection.
     */
    public void init(@Nullable Context context) {
        if (BlockTestManager.isTypeBlocked(7)) {
            Logger.debug("TAG-BlockTestManager", "IAP function blocked! SKIP...");
            return;
        }
        Logger.info(TAG_BILLING_PROXY, "init");
        if (context == null) {
            Logger.error(TAG_BILLING_PROXY, "init: context == null");
            return;
        }

        if (billingClient == null) {
            Logger.info(TAG_BILLING_PROXY, "init: build BillingClient!");
            billingClient = BillingClient.newBuilder(context.getApplicationContext())
                    .setListener(purchasesListener)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
        }
        // Once connected, warms the product cache if it is empty and reports three feature-support
        // checks as one stat event, each valued "ok" or "feature_not_supported".
        startConnection(isConnected -> {
            Logger.info(TAG_BILLING_PROXY, "init startConnection: " + isConnected);
            if (isConnected && skuDetailsCache.isEmpty()) {
                preQuerySkuDetails(context);
            }
            if (isConnected) {
                Map<String, String> params = new HashMap<>();

                BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    params.put("product_details", "ok");
                } else {
                    params.put("product_details", "feature_not_supported");
                }
                billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    params.put("subscriptions", "ok");
                } else {
                    params.put("subscriptions", "feature_not_supported");
                }
                billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    params.put("subscriptions_update", "ok");
                } else {
                    params.put("subscriptions_update", "feature_not_supported");
                }

                StatAgent.onEvent(context, "billing_feature_support", params);
            }

        });
    }

    public boolean isReady() {
        return billingClient != null && billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED;
    }

    /**
     * Reads product ids from the "product_ids" array of the local guide config JSON and prefetches
     * their details. If parsing throws partway through, the ids read before the failure are still
     * queried.
     */
    public void preQuerySkuDetails(Context context) {
        Logger.info(TAG_BILLING_PROXY, "preQuerySkuDetailsAsync: called");
        if (context == null) {
            return;
        }
        if (billingClient == null) {
            return;
        }
        String iapItems = PurchaseConfig2.getInstance().getLocalGuideConfig(context);
        if (TextUtils.isEmpty(iapItems)) {
            Logger.warn(TAG_BILLING_PROXY, "preQuerySkuDetailsAsync: iapItems not config!");
            return;
        }
        ArrayList<String> productIdList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(iapItems);
            JSONArray idArray = jsonObject.optJSONArray("product_ids");
            if (idArray != null && idArray.length() > 0) {
                for (int i = 0; i < idArray.length(); i++) {
                    String product_id = idArray.getString(i);
                    productIdList.add(product_id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!productIdList.isEmpty()) {
            Logger.info(TAG_BILLING_PROXY, "preQuerySkuDetailsAsync: " + productIdList);
            querySkuDetails(productIdList, null);
        }
    }

    /**
     * The result is always posted to the main thread; without a connection the code is
     * SERVICE_DISCONNECTED and the list is null.
     */
    public void queryPurchases(@Nullable PurchasesQueryCallback purchasesQueryCallback) {
        startConnection(isConnected -> queryPurchasesIfConnected(purchasesQueryCallback, isConnected));
    }

    /**
     * Wraps querySkuDetails for one id and picks the entry whose sku matches, giving null on
     * failure, on an empty result or when nothing matches.
     */
    public void querySkuDetail(String productId, @Nullable SkuDetailCallback skuDetailCallback) {
        ArrayList<String> idList = new ArrayList<>();
        idList.add(productId);
        querySkuDetails(idList, skuDetailsList -> {
            if (skuDetailCallback != null) {
                SkuDetails target = null;
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    for (SkuDetails sd : skuDetailsList) {
                        if (sd != null && TextUtils.equals(sd.getSku(), productId)) {
                            target = sd;
                            break;
                        }
                    }
                }
                skuDetailCallback.onSkuDetailResult(target);
            }
        });
    }

    /**
     * Checks both the connection outcome and isReady before going on; any failure goes straight to
     * the caller's listener because purchaseListener has not been set yet.
     */
    private void launchWhenReady(String productId, PurchaseListener listener, Activity activity, boolean isConnected) {
        if (!isConnected || !billingClient.isReady()) {
            Logger.warn(TAG_BILLING_PROXY, activity.getResources().getString(R.string.tips_service_not_ready));
            if (listener != null) {
                listener.onError(0, "no_service");
            }
            return;
        }

        // Needs the product details before the flow can start, then the owned subscriptions to
        // decide whether this purchase replaces one.
        querySkuDetail(productId, skuDetail -> {
            if (skuDetail == null) {
                Logger.error(TAG_BILLING_PROXY, "launchBillingFlow: skuDetail is null");
                if (listener != null) {
                    listener.onError(0, "no_detail");
                }
                return;
            }
            queryPurchases((responseCode, purchases) -> launchUpgradeFlow(productId, listener, activity, skuDetail, responseCode, purchases));
        });
    }

    /**
     * Only the first owned purchase and its first sku are inspected. Example: the user owns "x"
     * and buys "y", so x's token is passed on as the old token; buying "x" again passes null and
     * starts a plain purchase.
     */
    private void launchUpgradeFlow(String productId, PurchaseListener listener, Activity activity, @NonNull SkuDetails skuDetail, int responseCode, List<Purchase> purchases) {
        String oldPurchaseToken = null;
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            Purchase activePurchase = purchases.get(0);
            if (activePurchase != null && !TextUtils.equals(productId, activePurchase.getSkus().get(0))) {
                oldPurchaseToken = activePurchase.getPurchaseToken();
            }
        }
        // Stored just before launch so that onPurchasesUpdated or the acknowledgement can answer
        // this caller.
        purchaseListener = listener;
        launchBillingFlow(activity, skuDetail, oldPurchaseToken);
    }

    private void launchBillingFlow(Activity activity, @NonNull SkuDetails skuDetail, @Nullable String oldPurchaseToken) {
        Logger.info(TAG_BILLING_PROXY, "launchBillingFlow skuDetails : " + skuDetail);
        Logger.info(TAG_BILLING_PROXY, "launchBillingFlow oldPurchaseToken : " + oldPurchaseToken);
        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
        paramsBuilder.setSkuDetails(skuDetail);
        // With an old token the flow becomes a subscription change instead of a second
        // subscription.
        if (!TextUtils.isEmpty(oldPurchaseToken)) {
            paramsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(oldPurchaseToken).build());
        }

        // The immediate result only tells whether the flow could open; the purchase outcome
        // arrives later in onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(activity, paramsBuilder.build());
        Logger.info(TAG_BILLING_PROXY, "launchBillingFlow:<OK=0,USER_CANCELED=1>-->" + result.getResponseCode());
    }

    /**
     * A null activity or empty product id reports "err" to the listener and never connects.
     */
    public void purchase(Activity activity, String productId, PurchaseListener listener) {
        if (activity == null) {
            Logger.error(TAG_BILLING_PROXY, "launchBillingFlow: activity == null");
            if (listener != null) {
                listener.onError(0, "err");
            }
            return;
        }
        if (TextUtils.isEmpty(productId)) {
            Logger.error(TAG_BILLING_PROXY, "launchBillingFlow: sku is empty");
            if (listener != null) {
                listener.onError(0, "err");
            }
            return;
        }
        startConnection(isConnected -> launchWhenReady(productId, listener, activity, isConnected));
    }

    /**
     * OK with purchased items either acknowledges them or reports them directly; USER_CANCELED and
     * every other code notify the pending listener once and clear it.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Logger.info(TAG_BILLING_PROXY, "onPurchasesUpdated:<OK=0,USER_CANCELED=1>-->" + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    // Purchases in any other state, such as pending, produce no notification and
                    // leave the listener in place.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        // An unacknowledged purchase is reported only after acknowledgement
                        // succeeds, through PurchaseAcknowledgeListener.
                        if (!purchase.isAcknowledged()) {
                            Logger.info(TAG_BILLING_PROXY, "acknowledgePurchase: " + purchase);
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new PurchaseAcknowledgeListener(this, purchase));
                        } else {
                            // Because the listener is cleared after the first notification, when
                            // one update holds several purchases only the first one reported
                            // reaches the caller.
                            if (purchaseListener != null) {
                                purchaseListener.onPurchased(purchase);
                                purchaseListener = null;
                            }
                        }
                    }
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (purchaseListener != null) {
                purchaseListener.onCanceled();
                purchaseListener = null;
            }
        } else {
            if (purchaseListener != null) {
                purchaseListener.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                purchaseListener = null;
            }
        }
    }

    private void queryPurchasesIfConnected(@Nullable PurchasesQueryCallback purchasesQueryCallback, boolean isConnected) {
        if (isConnected) {
            // Queries owned subscriptions only; in-app one-time products are not included.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (r, p) -> onQueryPurchasesResponse(purchasesQueryCallback, r, p));
        } else {
            if (purchasesQueryCallback != null) {
                mainHandler.post(() -> purchasesQueryCallback.onPurchasesResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, null));
            }
        }
    }

    /**
     * The callback receives the library's list even when the response is not OK, so callers must
     * accept null or partial results; it is called on the library's thread, not posted.
     */
    private void onSkuDetailsResponse(SkuDetailsListCallback skuDetailsCb, BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        Logger.info(TAG_BILLING_PROXY, "querySkuDetailsAsync, billingResult " + billingResult.getResponseCode());
        // Process the result.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
            // The cache grows here even when the same skus were cached before.
            synchronized (cacheLock) {
                skuDetailsCache.addAll(skuDetailsList);
                Logger.info(TAG_BILLING_PROXY, "querySkuDetailsAsync skuDetailsList: " + skuDetailsCache);
            }
        } else {
            Logger.error(TAG_BILLING_PROXY, "querySkuDetailsAsync Failed : " + billingResult.getDebugMessage());
        }
        if (skuDetailsCb != null) {
            skuDetailsCb.onSkuDetailsResult(skuDetailsList);
        }
    }

    private void onQueryPurchasesResponse(PurchasesQueryCallback callback, BillingResult billingResult, List<Purchase> purchases) {
        Logger.info(TAG_BILLING_PROXY, "onQueryPurchasesResponse:<OK=0,USER_CANCELED=1>-->" + billingResult.getResponseCode());
        if (callback != null) {
            mainHandler.post(() -> callback.onPurchasesResult(billingResult.getResponseCode(), purchases));
        }
    }
}
