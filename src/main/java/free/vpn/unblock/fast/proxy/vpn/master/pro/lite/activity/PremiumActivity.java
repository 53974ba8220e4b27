/*
 * Shows the premium subscription screen: either the current VIP's expiry date and auto-renew
 * state, or a purchase panel whose title, button and price notice depend on trial mode and on SKU
 * details fetched through the shared BillingAgent. onCreate finds the views and draws the VIP
 * state at once, then defers billing work to a posted task that installs billingListener and
 * either queries the selected SKU or starts the connection. Billing callbacks drive the rest: a
 * finished setup leads to SKU and purchase queries, loaded details refresh the prices, valid
 * purchases open a verifying dialog through the handler, and a successful verification returns
 * RESULT_OK to the caller and closes the screen.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import account.VipInfo;
import co.mellevel.lib.stat.executor.Priority;
import app.executor.TaskExecutor;
import app.vpn2.ServerListLoader;
import app.util.DeviceInfo;
import app.util.Logger;
import app.vpn.VpnUserState;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing.BillingAgent;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing.BillingError;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing.BillingListener;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing.BillingListenerAdapter;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.util.BillingStat;
import app.common.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PremiumActivity extends BaseActivity {
    private ViewGroup purchaseLayout;
    private ViewGroup vipInfoLayout;
    private View vipInfoBgView;
    private TextView expireTimeView;
    private TextView renewView;
    private TextView payButton;
    private TextView cancelTipsView;
    private TextView titleView;
    private View vipView;

    private BillingAgent billingAgent;
    private boolean isResumed;
    private ProgressDialog progressDialog;
    /**
     * Default prices are shown until SKU details arrive; updatePriceText overwrites both with the
     * introductory and regular price of the matching SKU.
     */
    private String monthlyPrice = "$0.99";
    private String trialPrice = "$6.99";
    /**
     * Holds the SKU chosen for the current mode; it is cleared to empty once details load, so a
     * later setup callback queries purchases only.
     */
    private String skuId;
    /**
     * Entry label read from the "source" extra, then passed to BillingAgent and to every
     * BillingStat event.
     */
    private String source;
    /**
     * Read from the "try3d_mode" extra; it selects the trial SKU and the trial wording.
     */
    private boolean try3dMode;

    /**
     * Runs its callback on the looper of the thread that builds the activity, so billing callbacks
     * from other threads reach the dialog through messages: 1001 shows the verifying dialog, while
     * 1002 and 1003 dismiss it. Returning false lets the Handler's own handleMessage run
     * afterward.
     */
    private final Handler handler = new Handler(message -> {
        if (message.what == 1001) {
            showVerifyingDialog();
        } else if (message.what == 1002) {
            dismissProgressDialog();
        } else if (message.what == 1003) {
            dismissProgressDialog();
        }
        return false;
    });

    /**
     * Installed on BillingAgent as its single static listener, so these callbacks reach only the
     * screen that called setListener last.
     */
    private final BillingListener billingListener = new BillingListenerAdapter() {
        @Override
        @SuppressLint("DefaultLocale")
        public void onPurchaseFailed(BillingError error) {
            int code = error.getCode();
            // Code 1001 comes from BillingAgent.launchPurchaseFlow when the SKU details are not
            // cached yet; it has already started a details query, so the user is told to retry.
            if (code == 1001) {
                ToastHelper.getInstance().show(context, String.format("%s, %s",
                        getString(R.string.query_price_detail), getString(R.string.try_again_later)));
            } else if (code != 1) {   //用户未取消购买
                String msg = error.getMessage();
                String tip;
                // For example, code 6 with an empty message gives the payment_failed text followed
                // by ": 6", and with message "x" gives ": 6::x".
                if (TextUtils.isEmpty(msg)) {
                    tip = String.format("%s: %d", getString(R.string.payment_failed), code);
                } else {
                    tip = String.format("%s: %d::%s", getString(R.string.payment_failed), code, msg);
                }
                ToastHelper.getInstance().show(context, tip);
            }
        }

        @Override
        @SuppressLint("DefaultLocale")
        public void onVerifyFailed(Purchase purchase, BillingError error) {
            // Posted to the handler because verification runs as a task on TaskExecutor; the
            // dialog work then happens on the handler's thread.
            handler.post(() -> {
                try {
                    // No dialog is built for an activity that is finishing, and any other failure
                    // in this block goes to DeviceInfo.reportError instead of escaping the posted
                    // task.
                    if (isFinishing()) return;
                    dismissProgressDialog();

                    int code = error.getCode();
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Attention");
                    // Only code 1002 gets a dialog, whose retry button starts a new verification
                    // of the same purchase with this listener; other codes are only logged.
                    if (code == 1002) {
                        builder.setMessage(R.string.tips_order_verify_failed);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(R.string.failed_dialog_retry, (dialog, which)
                                -> billingAgent.verifyPurchase(purchase, billingListener));
                        builder.show();
                    } else {
                        Logger.error("BillingFlow", String.format("onVerifyFailed: %d:%s",
                                code, error.getMessage()));
                    }
                } catch (Exception e) {
                    DeviceInfo.reportError(e);
                }
            });
        }

        @Override
        public void onVerifySuccess() {
            // Dismisses the verifying dialog first, then after 160 ms stores verify_result=1 as
            // the activity result.
            handler.sendEmptyMessage(1002);
            handler.postDelayed(() -> {
                Intent intent = new Intent();
                intent.putExtra("verify_result", 1);
                setResult(RESULT_OK, intent);
                // The result is set even while paused, so it is delivered whenever the activity
                // later finishes; only a resumed screen closes itself.
                if (!isResumed) return;
                onBackPressed();
            }, 160);
        }

        @Override
        public void onValidPurchases(List<Purchase> purchases) {
            // Verification of these purchases has started; the dialog stays until it ends.
            handler.sendEmptyMessage(1001);
        }

        @Override
        public void onSkuDetailsLoaded(List<SkuDetails> skuDetails) {
            // Clearing skuId stops onSetupFinished from querying the same details again after a
            // reconnect.
            skuId = "";

            updatePriceText(skuDetails);
        }

        @Override
        public void onSetupFinished() {
            // Re-queries details that an earlier attempt could not fetch because the client was
            // not ready, then checks existing subscriptions so an owned one goes through
            // verification.
            if (!TextUtils.isEmpty(skuId)) {
                billingAgent.querySkuDetails(Collections.singletonList(skuId));
            }
            billingAgent.queryPurchases();
        }

        @Override
        public void onSkuDetailsFailed(BillingError error) {
            // Code -1 is the billing library's service-disconnected result; the agent reconnects
            // and the user is asked to try later, while other failures stay silent.
            if (error.getCode() == -1) {
                billingAgent.startConnection();
                ToastHelper.getInstance().show(context, String.format("%s, %s",
                        getString(R.string.billing_service_preparing), getString(R.string.try_again_later)));
            }
        }
    };

    private void dismissProgressDialog() {
        if (null != progressDialog) {
            // Nulling the field makes showVerifyingDialog build a fresh dialog next time and makes
            // repeated dismiss calls harmless.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void updateVipView() {
        // INVISIBLE rather than GONE keeps each panel's space in the layout, so switching between
        // them does not move other views.
        if (VpnUserState.isVipActive()) {
            purchaseLayout.setVisibility(View.INVISIBLE);
            vipInfoLayout.setVisibility(View.VISIBLE);
            vipInfoBgView.setVisibility(View.VISIBLE);
            vipView.setVisibility(View.VISIBLE);

            //update info
            if (VpnUserState.userInfo != null) {
                VipInfo vipInfo = VpnUserState.userInfo.getVipInfo();
                if (vipInfo != null) {
                    // Locale.US keeps English month abbreviations regardless of the device
                    // language.
                    String time = new SimpleDateFormat("MMM d, yyyy", Locale.US)
                            .format(vipInfo.getExpireTime());
                    expireTimeView.setText(time);
                    renewView.setText(vipInfo.isAutoRenew() ? "ON" : "OFF");
                }
            }
        } else {
            purchaseLayout.setVisibility(View.VISIBLE);
            vipInfoLayout.setVisibility(View.INVISIBLE);
            vipInfoBgView.setVisibility(View.INVISIBLE);
            vipView.setVisibility(View.INVISIBLE);
        }
    }

    private void showVerifyingDialog() {
        // An open dialog is reused, so several 1001 messages show a single dialog; touching
        // outside does not cancel it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.verifying_vip));
        }

        progressDialog.show();
    }

    public static void start(Activity activity, String source) {
        Intent intent = new Intent(activity, PremiumActivity.class);
        intent.putExtra("source", source);
        // The caller receives this screen's result, including verify_result, in onActivityResult
        // with request code 102.
        activity.startActivityForResult(intent, 102);
    }

    private void startPurchase() {
        boolean available = DeviceInfo.isNetworkAvailable(context);
        if (!available) {
            ToastHelper.getInstance().show(context, R.string.tips_no_valid_network_new);
            return;
        }

        // Without account info no purchase starts; a ServerListLoader task is queued at high
        // priority and the user must tap again.
        if (VpnUserState.userInfo == null) {
            ToastHelper.getInstance().show(context, R.string.tips_not_activated);
            TaskExecutor.getInstance().execute(new ServerListLoader(context, Priority.HIGH));
            return;
        }

        // Same SKU choice as in onCreate; the purchase outcome arrives through billingListener.
        if (try3dMode) {
            skuId = "v2.pro.l.sub.b.m.try3d";
        } else {
            skuId = "sub_1_month_intro_2";
        }
        billingAgent.setSource(source);
        if (billingAgent.isReady()) {
            billingAgent.launchPurchaseFlow(skuId);
            BillingStat.logPurchaseClick(this, source, skuId);
        } else {
            // The connection result comes back through onSetupFinished, which does not relaunch
            // the purchase, so the user taps again once the service is ready.
            billingAgent.startConnection();
            ToastHelper.getInstance().show(context, R.string.tips_biiling_service_not_ready);
        }
    }

    private void updatePriceText(List<SkuDetails> skuDetails) {
        // While paused nothing changes, so prices loaded then stay unshown until another update
        // arrives.
        if (!isResumed)
            return;

        SkuDetails detail = null;
        if (skuDetails != null) {
            for (SkuDetails detail1 : skuDetails) {
                // Only the details of the SKU this screen sells (the trial SKU in trial mode)
                // replace the default prices.
                if (detail1.getSku().equals(try3dMode ? "v2.pro.l.sub.b.m.try3d" : "sub_1_month_intro_2"))
                    detail = detail1;
            }
        }

        // With no matching detail the default prices remain, as on the first call from onCreate
        // with null.
        if (detail != null) {
            monthlyPrice = detail.getIntroductoryPrice();
            trialPrice = detail.getPrice();
        }

        // Example: outside trial mode with the defaults, the title gets "$0.99" and the notice
        // gets "$0.99" then "$6.99"; in trial mode only the regular price goes into the notice.
        if (try3dMode) {
            titleView.setText(R.string.days_free_trial);
            payButton.setText(R.string.start_trial);
            cancelTipsView.setText(getString(R.string.tips_price_trial, trialPrice));
        } else {
            titleView.setText(getString(R.string.title_premium, monthlyPrice));
            cancelTipsView.setText(getString(R.string.tips_price_notify, monthlyPrice, trialPrice));
        }
    }

    @Override
    int getLayoutId() {
        return R.layout.activity_premium;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        purchaseLayout = findViewById(R.id.layout_purchase);
        expireTimeView = findViewById(R.id.tv_expire_time);
        renewView = findViewById(R.id.tv_renew);
        payButton = findViewById(R.id.tv_pay_btn);
        payButton.setOnClickListener(v -> startPurchase());

        titleView = findViewById(R.id.tv_premium_title);
        cancelTipsView = findViewById(R.id.tv_cancel_tips);
        vipInfoLayout = findViewById(R.id.layout_vip_info);
        vipInfoBgView = findViewById(R.id.iv_vip_info_bg);
        vipView = findViewById(R.id.iv_vip);

        updateVipView();

        // Read after updateVipView, which does not depend on it, and before the posted task, which
        // does.
        try3dMode = getIntent().getBooleanExtra("try3d_mode", false);
        // View.post defers this block to a later pass of the main looper, so the billing agent and
        // listener are not set while onCreate itself runs.
        getWindow().getDecorView().post(() -> {
            findViewById(R.id.iv_close_premium).setOnClickListener(v -> onBackPressed());

            updatePriceText(null);

            billingAgent = BillingAgent.getInstance(this);
            billingAgent.setListener(billingListener);

            // A VIP sees the info panel, so no SKU details are fetched.
            if (!VpnUserState.isVipActive()) {
                if (try3dMode) {
                    skuId = "v2.pro.l.sub.b.m.try3d";
                } else {
                    skuId = "sub_1_month_intro_2";
                }
                // When the client is not ready, startConnection leads to onSetupFinished, which
                // queries this skuId.
                if (billingAgent.isReady()) {
                    billingAgent.querySkuDetails(Collections.singletonList(skuId));
                } else {
                    billingAgent.startConnection();
                }
            }

            source = getIntent().getStringExtra("source");
            BillingStat.logPageShow(this, source);
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids leaking the dialog's window when the activity goes away while
        // verification is still running.
        dismissProgressDialog();
        BillingStat.logPageClose(context, source);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // isResumed gates the price updates and the automatic close after verification.
        isResumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }
}
