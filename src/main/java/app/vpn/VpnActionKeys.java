/*
 * Supplies the intent action strings used for VPN broadcasts. Each getter passes the caller's
 * Context and a fixed suffix to VpnHelper.buildVpnSdkName, so an action is built per context
 * rather than stored as a constant.
 */
package app.vpn;

import android.content.Context;

public abstract class VpnActionKeys {

    public static String getActivateAction(Context context) {
        return VpnHelper.buildVpnSdkName(context, "openvpn_activate");
    }

    public static String getBindServiceAction(Context context) {
        return VpnHelper.buildVpnSdkName(context, "openvpn_bind_service");
    }

    public static String getReplaceServerAction(Context context) {
        return VpnHelper.buildVpnSdkName(context, "replace_valid_server");
    }

    public static String getTimerTaskAction(Context context) {
        return VpnHelper.buildVpnSdkName(context, "timer_task");
    }

    public static String getBroadcastStatusAction(Context context) {
        return VpnHelper.buildVpnSdkName(context, "openvpn_broadcast_status");
    }
}
