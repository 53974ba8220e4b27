package dialog;

import android.app.AlertDialog;
import android.content.Context;

import co.mellevel.lib.VpnAgent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

/**
 * Asked when the connect button is tapped while the VPN is up: disconnect, or keep the connection.
 */
public class ConnectingDialog extends AlertDialog {

    public ConnectingDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.disconnect_alert_on_dialog));
        setButton(BUTTON_POSITIVE, context.getString(R.string.dialog_ok), (dialog, which) -> VpnAgent.getInstance(context).disconnect());
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
    }
}
