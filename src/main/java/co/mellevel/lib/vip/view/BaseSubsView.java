/*
 * Base paywall view that inflates a subclass layout into itself, queries product details, and runs
 * a purchase either through store billing or through a web payment page, then verifies the result
 * and closes. A purchase moves subsState from SHOW to LAUNCHING, and then to CANCEL, FAIL or
 * SUCCESS. Web pay also passes through VERIFYING. closePage hands the state at that moment to the
 * registered SubsViewCloseListener on the UI thread. Analytics events all go through
 * logEventWithReason, which adds scene, test and VIP-level fields. setSceneBean must be called
 * after construction to load the template and log the show event.
 */
package co.mellevel.lib.vip.view;

import app.util.DeviceInfo;
import app.util.Logger;
import app.util.SceneCounter;
import app.util2.AppTypeUtil;
import app.vpn.VpnUserState;
import app.vpn2.RetryActivateTask;
import app.webpay.VipStateTask;
import app.webpay.WebPayUi;

import purchase.CdtManager;
import purchase.PurchaseConfig2;
import purchase2.OrderVerifier;
import purchase2.OrderVerifyListener;
import purchase2.ProductDetail;
import purchase2.PurchaseChecks;
import purchase2.PurchaseData;
import purchase2.PurchaseListener;
import purchase2.PurchaseManager;

import account.UserInfo;
import account.VipInfo;

import guide.FunctionProvider;
import guide.PayFailGuide;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.PriorityExecutor;
import co.mellevel.lib.vip.bean.SceneBean;
import co.mellevel.lib.vip.bean.TemplateBean;
import co.mellevel.lib.vip.control.SubsViewCloseListener;
import co.mellevel.lib.vip.webpay.WebPayActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the layout, the template binding and the per-product UI through the three
 * abstract methods. getLayoutId is called from the constructor via baseInit, before any subclass
 * field initializers have run.
 */
public abstract class BaseSubsView extends FrameLayout {
    protected static final String TAG = "SubsView";

    protected ComponentActivity activity;
    protected SceneBean sceneBean;
    protected View contentView;
    protected WebPayUi webPayFunction;

    private SubsViewCloseListener closeListener;
    private ProgressBar loadingView;
    private ProgressDialog loadingDialog;
    /**
     * Raw map merged into each analytics event by addExtraParams when it is non-null.
     */
    private Map extraParams;

    /**
     * Time in ms of the last accepted purchase launch; launchBilling rejects a new launch within
     * 1000 ms of it. Starting at 0 lets the first click through.
     */
    private long lastClickTime = 0;
    private String currentSku = null;

    /**
     * Purchase progress reported to the close listener. The anonymous callbacks change it through
     * the static setSubsState.
     */
    private SubsViewCloseListener.SubsState subsState = SubsViewCloseListener.SubsState.NON;

    /**
     * Inflation happens here, so the layout exists before setSceneBean or any product query runs.
     */
    public BaseSubsView(ComponentActivity activity) {
        super(activity);
        this.activity = activity;
        baseInit();
    }

    protected abstract int getLayoutId();

    protected abstract void initTemplate(TemplateBean template);

    protected abstract void onProductInfo(ProductDetail productInfo);

    /**
     * Asks PurchaseManager for details of the given SKUs. Results arrive in onSkuDetailsResponse,
     * which forwards each product to onProductInfo on the UI thread. A null or empty list is
     * logged and ignored.
     */
    protected void querySkuDetailsList(List<String> skuList) {
        if (skuList == null || skuList.isEmpty()) {
            Logger.error(TAG, "querySkuDetails: skuList is null");
            return;
        }
        PurchaseManager.getInstance().obtainProductDetails(activity, skuList, this::onSkuDetailsResponse);
    }

    /**
     * Varargs wrapper. A call with no arguments gives an empty array and stops at the length
     * check.
     */
    protected void querySkuDetails(String... skuId) {
        Logger.info(TAG, "querySkuDetails skuIds: " + Arrays.toString(skuId));
        if (skuId == null || skuId.length == 0) {
            Logger.error(TAG, "querySkuDetails: sku is null");
            return;
        }
        List<String> skus = Arrays.asList(skuId);
        querySkuDetailsList(skus);
    }

    private void onSkuDetailsResponse(List<ProductDetail> mdlList) {
        // Drops the response once the activity is finishing or destroyed, so subclasses never
        // update views of a dead page.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (mdlList == null || mdlList.isEmpty()) {
            Logger.warn(TAG, "onSkuDetailsResponse: skuDetailsList is null");
            return;
        }
        // Posted to the UI thread because subclasses update views in onProductInfo.
        activity.runOnUiThread(() -> dispatchProductInfo(mdlList));
    }

    private void dispatchProductInfo(List<ProductDetail> mdlList) {
        // Null entries are skipped; each remaining product gets its own onProductInfo call, in
        // list order.
        for (ProductDetail mdl : mdlList) {
            if (mdl == null) {
                continue;
            }
            Logger.debug(TAG, "onProductInfoResult: " + mdl);
            onProductInfo(mdl);
        }
    }

    /**
     * Starts a store purchase for sku. An empty SKU shows an error toast, and a second launch
     * within one second of the last one is ignored. A valid purchase shows loading and goes to
     * verifyOrder. Cancel, error and dismiss only log, set state and show messages, and they leave
     * the page open.
     */
    protected void launchBilling(String sku) {
        Logger.info(TAG, "launchBilling sku: " + sku);
        if (TextUtils.isEmpty(sku)) {
            Logger.error(TAG, "replaceBilling: sku is empty");
            Toast.makeText(activity, "ERROR: SKU EMPTY!!", Toast.LENGTH_LONG).show();
            return;
        }
        // Example: with lastClickTime 5000, a click at 5800 is dropped and a click at 6000 goes
        // ahead.
        if (System.currentTimeMillis() < lastClickTime + 1000) {
            Logger.warn(TAG, "replaceBilling: ignore multi click in 1 second");
            return;
        }
        logEvent("vip_buy_click", sku);

        // With no user info yet and this app-type and config combination, a RetryActivateTask is
        // queued on the PriorityExecutor. Billing launches right away without waiting for it,
        // unlike launchWebPay.
        if (VpnUserState.userInfo == null && AppTypeUtil.isPaidTierB(activity) && RetryActivateTask.hasBypassConfig()) {
            PriorityExecutor.getInstance().execute(new RetryActivateTask(activity));
        }

        // The timestamp is taken only after the guards pass, so rejected clicks do not extend the
        // one-second window.
        lastClickTime = System.currentTimeMillis();
        currentSku = sku;
        subsState = SubsViewCloseListener.SubsState.LAUNCHING;
        PurchaseManager.getInstance().launchPurchase(activity, sku, new PurchaseListener() {
            @Override
            public void onPurchase(PurchaseData data) {
                Logger.info(TAG, "launchPurchase onSuccess: ");
                // Only a purchase that reports isSubValid goes on to server verification. Anything
                // else is logged as no_valid, and the state stays LAUNCHING.
                if (data != null && data.isSubValid()) {
                    showLoadingSafe(BaseSubsView.this);
                    logEvent("vip_buy_succ", sku);
                    Logger.info(TAG, "launchPurchase onSuccess : " + data);
                    verifyOrderSafe(BaseSubsView.this, data);
                } else {
                    logEventWithReason("vip_buy_fail", sku, "no_valid");
                }
            }

            @Override
            public void onCancel() {
                logEventWithReason("vip_buy_fail", sku, "cancel");
                setSubsState(BaseSubsView.this, SubsViewCloseListener.SubsState.CANCEL);
                activity.runOnUiThread(() -> showPayFailGuide(sku));
            }

            @Override
            public void onError(int code, String debugMsg) {
                Logger.info(TAG, "launchPurchase onError code: " + code + ", msg : " + debugMsg);
                boolean serverEnable = PurchaseManager.getInstance().isServerEnable();
                Logger.info(TAG, "launchPurchase onError serverEnable: " + serverEnable);
                // Code 0 carries its reason in debugMsg; other codes are logged as the number
                // itself, so code 3 gives reason "3".
                if (code == 0) {
                    logEventWithReason("vip_buy_fail", sku, debugMsg);
                } else {
                    logEventWithReason("vip_buy_fail", sku, code + "");
                }

                setSubsState(BaseSubsView.this, SubsViewCloseListener.SubsState.FAIL);
                activity.runOnUiThread(() -> showServiceError(serverEnable, sku));
            }

            @Override
            public void onDismiss() {
                // A dismiss is logged with reason banned and handed to onBanned; subsState is not
                // changed on this path.
                logEventWithReason("vip_buy_fail", sku, "banned");
                onBanned();
            }

            private void showServiceError(boolean serverEnable, String productId) {
                getPayFailGuideFunction();
                // The toast text depends on whether Huawei mobile services are reported on the
                // device.
                if (DeviceInfo.isHmsService(activity)) {
                    Toast.makeText(activity, R.string.tips_huawei_not_ready, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.tips_service_not_ready, Toast.LENGTH_SHORT).show();
                }
            }

            private void showPayFailGuide(String productId) {
                getPayFailGuideFunction();
            }
        });
    }

    /**
     * Hook for the dismissed purchase path; it does nothing here and subclasses may override it.
     */
    protected void onBanned() {
        // empty implementation
    };

    /**
     * Used after web payment. It checks VIP state through VipStateTask and shows a dialog with
     * token as its message, or the inline spinner when token is empty. Success closes the page
     * with SUCCESS; failure leaves it open with FAIL and hides the web pay UI.
     */
    protected void verifyPurchaseToken(String token) {
        if (activity.isDestroyed()) {
            return;
        }
        subsState = SubsViewCloseListener.SubsState.VERIFYING;
        showLoadingWithMessage(token);
        VipStateTask.start(activity, new VipStateTask.Callback2() {
            @Override
            public void onSuccess() {
                // Skipped when the activity is finishing or destroyed, so no state change or close
                // is reported for a dead page.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.runOnUiThread(this::onSuccessUi);
            }

            private void onSuccessUi() {
                // The state is set before closePage because notifyClosed passes subsState to the
                // listener, and closePage skips the close event only for SUCCESS.
                setSubsState(BaseSubsView.this, SubsViewCloseListener.SubsState.SUCCESS);
                hideLoadingSafe(BaseSubsView.this);
                closePage();
            }

            @Override
            public void onFailure() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.runOnUiThread(this::onFailureUi);
            }

            private void onFailureUi() {
                setSubsState(BaseSubsView.this, SubsViewCloseListener.SubsState.FAIL);
                hideLoadingSafe(BaseSubsView.this);
                if (getWebPayFunction() != null) {
                    getWebPayFunction().hideView(activity);
                }
            }
        });
    }

    /**
     * Verifies a store purchase with OrderVerifier. Success hides loading, sets SUCCESS and
     * closes; failure hides loading and sets FAIL without closing. It is skipped once the activity
     * is destroyed, but unlike verifyPurchaseToken it does not check isFinishing.
     */
    private void verifyOrder(PurchaseData data) {
        Logger.info(TAG, "verifyOrder purchase: " + data);
        if (activity.isDestroyed()) {
            return;
        }
        OrderVerifier.getInstance().verifyOrder(activity, data, new OrderVerifyListener() {
            @Override
            public boolean canRetry(int remain, int codeDiff) {
                // The retry decision is left to PurchaseChecks.isBlocked, given this listener, the
                // remaining count and the code difference.
                return PurchaseChecks.isBlocked(this, remain, codeDiff);
            }

            @Override
            public boolean hasPendingOrder(String token) {
                getPayFailGuideFunction();
                // Reports no pending order for any token.
                return false;
            }

            @Override
            public void onVerifyFailed(int reason) {
                // Ignored after destroy, so the loading UI of a dead activity is not touched.
                if (activity.isDestroyed()) {
                    return;
                }
                hideLoadingSafe(BaseSubsView.this);
                setSubsState(BaseSubsView.this, SubsViewCloseListener.SubsState.FAIL);
                if (reason == 8) {
                    getPayFailGuideFunction();
                } else {
                    getPayFailGuideFunction();
                }
            }

            @Override
            public void onSuccess() {
                if (activity.isDestroyed()) {
                    return;
                }
                hideLoadingSafe(BaseSubsView.this);
                setSubsState(BaseSubsView.this, SubsViewCloseListener.SubsState.SUCCESS);
                closePage();
            }
        });
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null stops close
     * notifications.
     */
    public void setOnSubsViewListener(SubsViewCloseListener listener) {
        closeListener = listener;
    }


    /**
     * Counts a show for the scene, loads its template by sceneBean.config and binds it through
     * initTemplate, then logs vip_buy_show. A null bean is not accepted, because reading
     * sceneBean.config would throw.
     */
    public void setSceneBean(SceneBean bean) {
        Logger.info(TAG, "setSceneBean: " + bean);
        sceneBean = bean;
        PurchaseConfig2.getInstance().increaseShowedCount(activity, bean);
        // sceneBean is assigned first so that logEvent and the template code can read the scene
        // fields.
        initTemplate(loadTemplate(sceneBean.config));
        logEvent("vip_buy_show", null);
    }

    /**
     * Overridable lookup. The template may come back null, which TemplateSubsView handles through
     * onTemplateNull.
     */
    protected TemplateBean loadTemplate(String cdt) {
        return CdtManager.getInstance().getTemplate(cdt);
    }

    private void baseInit() {
        Logger.info(TAG, "baseInit: inflate...");
        // With attachToRoot true the layout becomes a child of this FrameLayout, and the returned
        // contentView is this view itself.
        contentView = LayoutInflater.from(activity).inflate(getLayoutId(), this, true);
        subsState = SubsViewCloseListener.SubsState.SHOW;
    }


    /**
     * An empty message uses the inline ProgressBar; otherwise a ProgressDialog shows the message.
     */
    private void showLoadingWithMessage(String msg) {
        if (TextUtils.isEmpty(msg)) {
            showLoading();
        } else {
            try {
                activity.runOnUiThread(() -> showLoadingDialog(msg));
            } catch (Exception e) {
                Logger.warn(TAG, "Exception on showLoading msg", e);
            }
        }
    }

    /**
     * Both posting helpers catch exceptions thrown by runOnUiThread and only log them.
     */
    private void showLoading() {
        try {
            activity.runOnUiThread(this::showLoadingView);
        } catch (Exception e) {
            Logger.warn(TAG, "Exception on showLoading", e);
        }
    }

    private void hideLoadingOnUi() {
        try {
            activity.runOnUiThread(this::hideLoadingViews);
        } catch (Exception e) {
            Logger.warn(TAG, "Exception on hideLoading", e);
        }
    }

    /**
     * The ProgressBar is created lazily and added once, centered over the content; later calls
     * only make it visible again.
     */
    private void showLoadingView() {
        if (loadingView == null) {
            loadingView = new ProgressBar(activity);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            addView(loadingView, lp);
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * The dialog and its message are set only on first creation, so a later call with a different
     * msg still shows the first message.
     */
    private void showLoadingDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage(msg);
            loadingDialog.setCanceledOnTouchOutside(false);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
        }
        loadingDialog.show();
    }

    /**
     * Hides whichever loading UI exists; the null checks let this run before either one has been
     * created.
     */
    private void hideLoadingViews() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Copies extraParams into params; nothing happens if either map is null.
     */
    protected void addExtraParams(Map params) {
        if (extraParams == null || params == null) {
            return;
        }
        params.putAll(extraParams);
    }

    /**
     * Notifies the listener on the UI thread with the current state and logs vip_buy_close unless
     * the state is SUCCESS. When called off the UI thread, the event can be logged before the
     * posted notification runs.
     */
    protected final void closePage() {
        Logger.info(TAG, "closePage ");
        activity.runOnUiThread(this::notifyClosed);
        if (subsState != SubsViewCloseListener.SubsState.SUCCESS) {
            logEvent("vip_buy_close", null);
        }
    }

    private void notifyClosed() {
        // The subclass hook runs before the listener receives the state.
        onBeforeClose();
        if (closeListener != null) {
            closeListener.onClose(subsState);
        }
    }

    protected void onBeforeClose() {
    }

    protected void logEvent(String event, String productId) {
        logEventWithReason(event, productId, null);
    }

    /**
     * Builds the event map from the extra params and from VIP levels when multiple levels are
     * configured. It adds the scene source and test name when a scene is set, and the product and
     * reason when they are non-empty. Any exception is logged and the event is dropped.
     */
    protected void logEventWithReason(String event, String productId, String reason) {
        try {
            Map params = new HashMap();
            addExtraParams(params);
            if (PurchaseConfig2.getInstance().isMultiVipLevel()) {
                UserInfo userInfo = VpnUserState.userInfo;
                VipInfo vipInfo = userInfo == null ? null : userInfo.getVipInfo();
                // The original level is "0" when no user or VIP info is known.
                params.put("orig_vip_level", vipInfo == null ? "0" : String.valueOf(vipInfo.getVipLevel()));
                params.put("target_vip_level", "" + PurchaseConfig2.getInstance().getCurrentLevel());
            }
            if (sceneBean != null) {
                params.put("source", SceneCounter.withSceneCount(activity, sceneBean.scene));
                params.put("test_name", buildTestName(sceneBean.condition, sceneBean.plan));
            }
            if (!TextUtils.isEmpty(productId)) {
                params.put("product_id", productId);
            }
            if (!TextUtils.isEmpty(reason)) {
                params.put("reason", reason);
            }
            StatAgent.onEvent(activity, event, params);
        } catch (Exception e) {
            Logger.warn(TAG, "Exception on event", e);
        }
    }

    /**
     * Joins condition and plan with a comma and cuts the result to 36 characters; a null part
     * appears as "null". Example: a 40-character join keeps its first 36 characters.
     */
    private String buildTestName(String condition, String plan) {
        String str = condition + "," + plan;
        return str.length() > 36 ? str.substring(0, 36) : str;
    }

    /**
     * Lazily cached from FunctionProvider. It may stay null, in which case each call asks again,
     * so callers check the result before using it.
     */
    protected WebPayUi getWebPayFunction() {
        if (webPayFunction == null) {
            webPayFunction = FunctionProvider.getWebPayUi();
        }
        return webPayFunction;
    }

    /**
     * A web payment success goes straight to the VIP state check, with the inline spinner. A cancel
     * is handed to the web pay UI's cancel dialog first, and the message it returns is shown while
     * the VIP state is checked.
     */
    private app.webpay.PurchaseListener webPayCallback = new app.webpay.PurchaseListener() {
        @Override
        public void onSuccess(String token) {
            // The returned token is only logged.
            Logger.info(TAG, "WebPay onSuccess: " + token);
            verifyPurchaseToken(null);
        }

        @Override
        public void onFailure() {
            Logger.info(TAG, "WebPay onCancel!");
            setSubsState(BaseSubsView.this, SubsViewCloseListener.SubsState.CANCEL);
            // Without a web pay UI, the cancel only sets the state and nothing is verified.
            if (getWebPayFunction() != null) {
                getWebPayFunction().startPay(activity, null, this::verifyAfterCancel);
            }
        }

        private void verifyAfterCancel(String clientToken) {
            verifyPurchaseToken(clientToken);
        }
    };

    /**
     * True only when there is a web pay UI and a product that has a non-empty purchase URL.
     */
    protected boolean canLaunchWebPay(TemplateBean.SubProduct subProduct) {
        return getWebPayFunction() != null
                && subProduct != null
                && !TextUtils.isEmpty(subProduct.purchaseUrl);
    }

    protected void launchWebPay(TemplateBean.SubProduct subProduct) {
        if (subProduct == null) {
            Logger.info(TAG, "launchWebPay product is null");
            return;
        }

        // Same condition as in launchBilling, but here the page opens only after the task reports
        // success through the registered callback.
        if (VpnUserState.userInfo == null && AppTypeUtil.isPaidTierB(activity) && RetryActivateTask.hasBypassConfig()) {
            RetryActivateTask.registerCallback((result) -> onWebPayReady(subProduct, result));
            PriorityExecutor.getInstance().execute(new RetryActivateTask(activity));
        } else {
            launchWebPayPurchase(subProduct);
        }
    }

    /**
     * On failure the pay-fail guide is fetched and the web page is not opened.
     */
    private void onWebPayReady(TemplateBean.SubProduct subProduct, boolean result) {
        if (result) {
            launchWebPayPurchase(subProduct);
        } else {
            getPayFailGuideFunction();
        }
    }

    /**
     * The URL may be rewritten by the web pay UI. The state becomes LAUNCHING, and vip_buy_click
     * is logged after the activity is launched, with the product id in place of a SKU.
     */
    private void launchWebPayPurchase(TemplateBean.SubProduct subProduct) {
        String url = subProduct.purchaseUrl;
        Logger.info(TAG, "launchWebPay url: " + url);
        if (getWebPayFunction() != null) {
            url = getWebPayFunction().resolveUrl(activity, url);
            Logger.info(TAG, "launchWebPay replaceUrl: " + url);
        }
        WebPayActivity.launch(activity, url, this.webPayCallback);
        subsState = SubsViewCloseListener.SubsState.LAUNCHING;
        logEvent("vip_buy_click", subProduct.id);
    }

    private PayFailGuide.Listener payFailListener = new PayFailGuide.Listener() {

    };

    protected PayFailGuide getPayFailGuideFunction() {
        return FunctionProvider.getPayFailGuide();
    }

    /**
     * Static accessors that take the view explicitly; the anonymous listeners above call them with
     * BaseSubsView.this.
     */
    static void setSubsState(BaseSubsView view, SubsViewCloseListener.SubsState state) {
        view.subsState = state;
    }

    /**
     * Posts the hide to the UI thread through hideLoadingOnUi.
     */
    static void hideLoadingSafe(BaseSubsView view) {
        view.hideLoadingOnUi();
    }

    static void showLoadingSafe(BaseSubsView view) {
        view.showLoading();
    }

    /**
     * Starts order verification of data on the given view.
     */
    static void verifyOrderSafe(BaseSubsView view, PurchaseData data) {
        view.verifyOrder(data);
    }
}
