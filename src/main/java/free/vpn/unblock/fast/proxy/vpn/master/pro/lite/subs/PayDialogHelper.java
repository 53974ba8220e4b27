/*
 * Supplies the WebPayUi hooks: resolveUrl adds query parameters to a payment URL, and
 * createPayView builds a small view showing the user id with a copy action. hideView and startPay
 * each show a non-cancelable dialog built the same way: inflate a layout, wire a back arrow that
 * just closes and a confirm button that runs an action, show it, then make the window background
 * transparent. Both confirm actions check that the activity is still alive before using it, and
 * both close the dialog either way. The user id comes from the shared VpnUserState.userInfo.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.subs;

import app.vpn.VpnUserState;

import app.util.Logger;
import app.webpay.ResultCallback;
import app.webpay.WebPayUi;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class PayDialogHelper implements WebPayUi {

    /**
     * A null, finishing or destroyed activity counts as gone, so no strings are read and no
     * activities are started from it.
     */
    private boolean isActivityGone(Activity context) {
        return (context == null || context.isFinishing() || context.isDestroyed());
    }

    private void onCancelClick(Activity activity, ResultCallback resultCallback, AlertDialog dialog, View v) {
        // The cancellation message reaches the callback only when the activity is alive and a
        // callback was given; the dialog is cancelled in every case.
        if (!isActivityGone(activity) && resultCallback != null) {
            resultCallback.onResult(activity.getString(R.string.vip_purchase_cancelled));
        }
        dialog.cancel();
    }

    private void sendSupportEmail(Activity activity, AlertDialog dialog, View v) {
        if (!isActivityGone(activity)) {
            try {
                Uri uri = Uri.parse("mailto:help@app-mail.example");
                // ACTION_SENDTO with a mailto URI limits the choice to email apps. If none is
                // installed, startActivity throws and the exception is printed, and the dialog
                // still closes.
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dialog.cancel();
    }

    // appends the sid and, when a user is known, the user id
    @Override
    public String resolveUrl(Context context, String url) {
        Logger.debug("WebPayImpl", "replaceUrl: " + url);

        if (context == null || TextUtils.isEmpty(url)) {
            return url;
        }

        // The parameter is appended with "&", so url is expected to already hold a query string;
        // "pay?a=1" becomes "pay?a=1&sid=109", plus "&uid=42" for user id 42.
        String resultUrl = url + "&sid=109";

        if (VpnUserState.userInfo != null) {
            resultUrl += "&uid=" + VpnUserState.userInfo.userId;
        }

        Logger.info("WebPayImpl", "third_web_pay Url: " + resultUrl);

        return resultUrl;
    }

    @Override
    public View createPayView(Activity activity) {
        try {
            if (activity != null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.view_webpay_left_top, null);

                if (view != null) {
                    TextView idView = view.findViewById(R.id.vip_id);
                    TextView copyIdView = view.findViewById(R.id.vip_id_copy);

                    // If userInfo is null, this dereference throws, the catch below prints it and
                    // the method returns null, just as it does for a null activity.
                    idView.setText(String.format(Locale.getDefault(), "%d", VpnUserState.userInfo.userId));
                    copyIdView.setOnClickListener(v -> {
                        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (cm != null) {
                            ClipData textCd = ClipData.newPlainText("text", String.valueOf(VpnUserState.userInfo.userId));
                            cm.setPrimaryClip(textCd);
                            // The toast shows only up to API 32; from Android 13 on, the system
                            // shows its own confirmation for clipboard copies.
                            if (Build.VERSION.SDK_INT <= 32) {
                                Toast.makeText(activity, R.string.vip_copy_id_successful, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    return view;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void hideView(Activity activity) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_hide_webpay, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        // Back presses and outside touches do not close the dialog; only the arrow or the confirm
        // button does.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.iv_arrow_back).setOnClickListener(v -> dialog.cancel());
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> sendSupportEmail(activity, dialog, v));

        dialog.show();

        // A zero color is fully transparent, so only the layout's own background shows around the
        // dialog content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void startPay(Activity activity, String payUrl, ResultCallback resultCallback) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_cancel_pay, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.iv_arrow_back).setOnClickListener(v -> dialog.cancel());
        dialogView.findViewById(R.id.btn_confirm).setOnClickListener(v -> onCancelClick(activity, resultCallback, dialog, v));

        dialog.show();

        // Same transparent window background as in hideView, applied to the shown cancel-payment
        // dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }
}
