/*
 * Shared alert dialogs: an uncancelable error dialog explaining why connecting is blocked, and a
 * notification dialog whose message and buttons depend on a type code. Clicks on the notification
 * dialog are forwarded to an optional DialogCallback, and that dialog is shown only on a visible
 * MainActivity.
 */
package app.common;

import app.vpn.VpnSettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.net.ApiStatus;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.activity.MainActivity;

/**
 * 存放一些公用的 Dialog 方法
 */
public abstract class DialogHelper {

    private static DialogInterface.OnClickListener createPositiveListener(final DialogCallback callback) {
        // The three listener factories ignore a null callback, so showDialog may be passed none.
        return (dialog, which) -> {
            if (callback != null) {
                callback.onPositive();
            }
        };
    }

    private static DialogInterface.OnClickListener createNegativeListener(final DialogCallback callback) {
        return (dialog, which) -> {
            if (callback != null) {
                callback.onNegative();
            }
        };
    }

    private static DialogInterface.OnClickListener createItemListener(final DialogCallback callback, final int mode) {
        return (dialog, which) -> {
            if (callback != null) {
                callback.onChoice(mode);
            }
        };
    }

    public static void showErrorDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.cannot_connection_title));
        // A null listener makes the close button only dismiss the dialog.
        builder.setPositiveButton(activity.getString(R.string.ad_close), null);
        String message = VpnSettings.getBannedMessage(activity);
        // A stored server message wins; otherwise the text is chosen by banned type, policy block
        // versus any other type.
        if (TextUtils.isEmpty(message)) {
            if (VpnSettings.getBannedType(activity) == ApiStatus.TYPE_POLICY_BLOCK.value()) {
                message = activity.getString(R.string.policy_limited_anomaly);
            } else {
                message = activity.getString(R.string.free_limit_anomaly);
            }
        }
        builder.setMessage(message);
        builder.show();
    }

    public static void showDialog(Context context, int type, DialogCallback callback) {
        AlertDialog builder = new AlertDialog.Builder(context).create();
        builder.setTitle(R.string.system_notification);
        // Types 1 and 2 share the location prompt, and the type is passed to onChoice so that the
        // callback can tell them apart.
        if (type == 1 || type == 2) {
            builder.setMessage(context.getString(R.string.alert_permission_access_location_for_internet_boost));
            builder.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.go_to_see), createItemListener(callback, type));
        } else if (type == 3) {
            builder.setMessage(context.getString(R.string.unrestricted_connection_tip));
            // Type 3 has a single button, placed in the negative slot yet reporting onPositive.
            builder.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_ok), createPositiveListener(callback));
        } else {
            builder.setMessage(context.getString(R.string.disconnect_alert_on_dialog));
            // Any other type asks for confirmation: OK reports onPositive and the neutral Cancel
            // reports onNegative.
            builder.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_ok), createPositiveListener(callback));
            builder.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.cancel), createNegativeListener(callback));
        }

        // 仅在 MainActivity 未被隐藏时显示
        if (context instanceof MainActivity && !((MainActivity) context).isHidden) {
            try {
                builder.show();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Receives the button outcome: onPositive and onNegative come from confirm-style buttons, and
     * onChoice carries the dialog type from the location prompt.
     */
    public interface DialogCallback {
        void onPositive();

        void onNegative();

        void onChoice(int mode);
    }
}
