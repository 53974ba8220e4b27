/*
 * On any broadcast it receives, the receiver rebuilds the country names through VpnHelper and then
 * calls reSetCountry on the currently selected VPN server, if there is one.
 */
package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.common;

import app.vpn.VpnHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.VpnServer;

public class LanguageChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context , Intent intent) {
        VpnHelper.initCountryNames();
        VpnServer server = VpnAgent.getInstance(context).getSelectedServer();
        if (server != null) {
            server.reSetCountry();
        }
    }
}
