/*
 * Keeps one Google Play Billing client and one agent for the activities that call getInstance,
 * tracking them in a stack whose last entry supplies the context for purchases, statistics and
 * verification. getInstance builds the client, keeps a connection under way, and registers the
 * activity as a lifecycle owner whose destruction removes it; the agent is dropped once none
 * remain. A single static listener learns of setup results, disconnects, SKU detail results,
 * purchase failures and valid purchases. Queried details are cached by SKU and must exist before a
 * purchase flow can start, and purchases from the flow or from queryPurchases share one path that
 * filters, acknowledges, logs and verifies them.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.executor.TaskExecutor;
import app.util.Logger;
import app.vpn.VpnUserState;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.util.BillingStat;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.util.SkuStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BillingAgent implements LifecycleObserver {
    private static final String TAG = "BillingAgent";
    /**
     * Static, so the client and its connection outlive the agent instance that onDestroy discards.
     */
    private static BillingClient billingClient;
    private static volatile BillingAgent instance;
    /**
     * Static and single: each setListener call replaces the previous screen's listener.
     */
    private static BillingListener listener;
    /**
     * Entry label used in purchase statistics; setSource sets it before a purchase.
     */
    private static String source = "";
    /**
     * Registered activities in order, with the last one serving as the current context;
     * getInstance adds each activity once and onDestroy removes it.
     */
    private final LinkedList<FragmentActivity> activityStack = new LinkedList<>();
    /**
     * Filled from detail responses; an SKU already present keeps its first entry, and later
     * responses do not replace it.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * SKU of the most recently launched flow, reported with purchase failures.
     */
    private String pendingSku;
    /**
     * True from the moment a connection is started until a setup fails or the service disconnects.
     */
    private boolean isConnected;

    private BillingAgent() {
    }

    private boolean isSubscriptionSupported() {
        return billingClient.isFeatureSupported("subscriptions").getResponseCode() != 0;
    }

    public static BillingAgent getInstance(FragmentActivity activity) {
        if (instance == null) {
            instance = new BillingAgent();
        }

        // The same activity is added only once, and observing its lifecycle lets onDestroy remove
        // it.
        if (activity != null && !instance.activityStack.contains(activity)) {
            instance.activityStack.addLast(activity);
            activity.getLifecycle().addObserver(instance);
        }

        // The first call builds the BillingClient; every call makes sure it is connecting.
        instance.initBillingClient();

        return instance;
    }

    // checks the purchase data against the app's public key
    private boolean isPurchaseSignatureValid(final Purchase purchase) {
        try {
            return SignatureVerifier.verify("YOUR_BASE64_PUBLIC_KEY",
                    purchase.getOriginalJson(),
                    purchase.getSignature());
        } catch (IOException e) {
            return false;
        }
    }

    private void handlePurchases(List<Purchase> purchases) {
        // Without a registered activity there is no context for filtering, statistics or
        // verification, so the purchases are dropped.
        if (activityStack.isEmpty()) {
            return;
        }

        FragmentActivity activity = activityStack.getLast();

        //filter invalid purchase
        List<Purchase> validPurchases = new ArrayList<>(purchases.size());
        // A purchase is kept only when it is PURCHASED, correctly signed and not excluded by
        // PurchaseFilter; pending and other states are only logged. Example: from a purchased, a
        // pending and an excluded purchase, one is kept, acknowledged if needed and verified, and
        // the listener receives a list of one.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                    && isPurchaseSignatureValid(purchase) && !PurchaseFilter.isExcluded(activity, purchase)) {
                validPurchases.add(purchase);
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                Logger.debug(TAG, "PENDING purchase: %s" + purchase);
            } else {
                Logger.debug(TAG, "UNSPECIFIED_STATE purchase: %s" + purchase);
            }
        }
        if (validPurchases.isEmpty()) {
            return;
        }

        Logger.debug(TAG, "handlePurchase: valid purchases=" + validPurchases);
        for (Purchase purchase : validPurchases) {

            // Play refunds purchases that stay unacknowledged, so each new valid purchase is
            // acknowledged here; the result is only logged.
            if (!purchase.isAcknowledged()) {
                final Purchase finalPurchase = purchase;
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams params = builder.build();
                billingClient.acknowledgePurchase(params, billingResult
                        -> Logger.debug(TAG, "Acknowledge purchase:" + finalPurchase.getSku() + ">>result="
                        + billingResult.getResponseCode()));
            }

            if (null != activity) {
                BillingStat.logPurchaseSuccess(activity, source, purchase.getSku());
            }

            // Verification reports to the current static listener, whose success or failure
            // callbacks close the screen or warn the user.
            verifyPurchase(purchase, listener);
        }

        // Called once for the whole list after every verification is queued; PremiumActivity
        // answers by showing its verifying dialog.
        if (null != listener) {
            listener.onValidPurchases(validPurchases);
        }
    }

    private void initBillingClient() {
        // With no activity there is no context for the client, so nothing is built until one
        // registers.
        if (activityStack.isEmpty()) {
            return;
        }

        FragmentActivity mActivity = activityStack.getLast();
        if (mActivity == null) {
            return;
        }

        // One client serves every screen; a new one would start unconnected while isConnected
        // still describes the old one.
        if (billingClient == null) {
            // The application context keeps the shared client from holding on to the activity that
            // built it.
            BillingClient.Builder builder = BillingClient.newBuilder(mActivity.getApplicationContext());
            // Lets the library deliver PENDING purchases, which handlePurchases logs but does not
            // verify.
            builder.enablePendingPurchases();
            builder.setListener(purchasesUpdatedListener);
            billingClient = builder.build();
        }
        instance.startConnection();
    }

    public void startConnection() {
        // isConnected guards against starting a second connection while one is still in flight or
        // set up. It is set back to false on a failed setup and on disconnect.
        if (!billingClient.isReady() && !isConnected) {
            isConnected = true;
            billingClient.startConnection(billingStateListener);
        }
    }

    public boolean isReady() {
        return billingClient != null && billingClient.isReady();
    }

    public void launchPurchaseFlow(final String sku) {
        if (isSubscriptionSupported()) {
            return;
        }

        // A purchase needs cached details; when they are missing, the listener gets code 1001 and
        // a details query starts, so a later tap can succeed.
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (skuDetails == null) {
            if (null != listener) {
                listener.onPurchaseFailed(new BillingError(1001, ""));
            }
            querySkuDetails(Collections.singletonList(sku));
            return;
        }

        // Stored before launching so that a failure report in purchasesUpdatedListener can name
        // the SKU.
        pendingSku = sku;
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        BillingFlowParams purchaseParams = builder.build();
        if (activityStack.isEmpty()) {
            return;
        }

        FragmentActivity mActivity = activityStack.getLast();
        if (mActivity != null) {
            // The outcome arrives in purchasesUpdatedListener, not as a return value.
            billingClient.launchBillingFlow(mActivity, purchaseParams);
        }
    }

    /**
     * The listener is passed in, so a retry can name its own listener; the check runs on
     * TaskExecutor with the last activity as context.
     */
    public void verifyPurchase(Purchase purchase, BillingListener listener) {
        if (activityStack.isEmpty()) {
            return;
        }

        FragmentActivity activity = activityStack.getLast();
        if (activity != null) {
            TaskExecutor.getInstance().execute(new VerifyPurchaseTask(activity, purchase, listener));
        }
    }

    public void queryPurchases() {
        if (isSubscriptionSupported()) {
            return;
        }

        // queryPurchases answers synchronously, so it runs on TaskExecutor instead of the calling
        // thread.
        TaskExecutor.getInstance().execute(() -> {
            Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
            if (result.getResponseCode() == 0) {
                List<Purchase> purchases = result.getPurchasesList();
                Logger.debug(TAG, "queryPurchase succ: " + purchases);
                // Owned purchases go through purchasesUpdatedListener only for non-VIP users, so
                // an owned subscription takes the same filter, acknowledge and verify path as a
                // new one.
                if (!VpnUserState.isVipActive()) {
                    purchasesUpdatedListener.onPurchasesUpdated(result.getBillingResult(), purchases);
                }
            } else {
                Logger.debug(TAG, "queryPurchase: failed code=" + result.getResponseCode());
            }
        });
    }

    public void querySkuDetails(List<String> skuList) {
        // When the client is not ready the request is dropped without any callback; callers start
        // the connection and rely on onSetupFinished to query again.
        if (isReady()) {
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setType("subs");
            builder.setSkusList(skuList);
            SkuDetailsParams params = builder.build();
            billingClient.querySkuDetailsAsync(params, skuDetailsResponseListener);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy(LifecycleOwner owner) {
        // Removes the activity being destroyed.
        if (owner instanceof FragmentActivity && activityStack.remove(owner)) {
            owner.getLifecycle().removeObserver(this);
        }

        if (activityStack.isEmpty()) {
            // Dropping the instance makes the next getInstance build a fresh agent with an empty
            // stack, an empty detail cache and isConnected false, while the static client and
            // listener stay.
            instance = null;
        }
    }

    public void setListener(BillingListener l) {
        listener = l;
    }

    public void setSource(String s) {
        source = s;
    }

    @SuppressLint("DefaultLocale")
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        int code = billingResult.getResponseCode();
        if (code == 0) {
            Logger.debug(TAG, "onPurchasesUpdated:" + purchases);
            if (purchases != null && !purchases.isEmpty()) {
                handlePurchases(purchases);
            }
        } else {
            // Every non-zero result, user cancel included, is recorded in statistics and passed
            // on; PremiumActivity hides the cancel case.
            int errorCode = billingResult.getResponseCode();
            if (!activityStack.isEmpty() && activityStack.getLast() != null) {
                BillingStat.logPurchaseFailed(activityStack.getLast().getApplicationContext(),
                        source, pendingSku,
                        String.valueOf(code));
            }
            String message = billingResult.getDebugMessage();
            Logger.debug(TAG, String.format("onPurchasesUpdated failed:%d::%s", errorCode, message));
            if (null != listener) {
                listener.onPurchaseFailed(new BillingError(errorCode, message));
            }
        }
    };

    /**
     * Static, so it reaches the current agent through the instance field even after onDestroy has
     * discarded an earlier one.
     */
    private static final BillingClientStateListener billingStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            int code = billingResult.getResponseCode();
            if (instance != null) {
                // A failed setup clears the flag, so the next startConnection tries again.
                instance.isConnected = code == 0;
            }

            Logger.debug(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode() + "==>" + billingResult.getDebugMessage());
            // A successful setup lets the listener start its queries; PremiumActivity queries the
            // details and the owned purchases there.
            if (code == 0) {
                if (null != listener) {
                    listener.onSetupFinished();
                }
            } else {
                if (null != listener) {
                    listener.onSetupFailed(new BillingError(code, billingResult.getDebugMessage()));
                }
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            if (instance != null) {
                // Clearing the flag lets the next startConnection reconnect; nothing here
                // reconnects the client by itself.
                instance.isConnected = false;
            }

            if (listener != null) {
                listener.onServiceDisconnected();
            }
        }
    };

    private final SkuDetailsResponseListener skuDetailsResponseListener = (billingResult, skuDetailsList) -> {
        if (billingResult == null) {
            return;
        }

        int code = billingResult.getResponseCode();
        Logger.debug(TAG, "SkuDetails==>code=" + code + "\nsku list:" + String.valueOf(skuDetailsList));
        Activity context = null;
        if (!activityStack.isEmpty()) {
            context = activityStack.getLast();
        }
        // On success the details are saved through SkuStore with the application context and
        // cached in skuDetailsMap before the listener sees them, so launchPurchaseFlow can find
        // them when the screen reacts.
        if (code == 0) {
            if (context != null) {
                SkuStore.saveSkuDetails(context.getApplicationContext(), skuDetailsList);
            }

            for (SkuDetails skuDetail : skuDetailsList) {
                if (!skuDetailsMap.containsKey(skuDetail.getSku())) {
                    skuDetailsMap.put(skuDetail.getSku(), skuDetail);
                }
            }

            // The listener gets the whole response list, not only the entries that were new to the
            // cache.
            if (null != listener) {
                listener.onSkuDetailsLoaded(skuDetailsList);
            }
        } else {
            // Failures such as code -1 reach the listener, which decides whether to reconnect.
            if (listener != null) {
                listener.onSkuDetailsFailed(new BillingError(code, billingResult.getDebugMessage()));
            }
        }
    };
}
