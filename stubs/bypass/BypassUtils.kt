/*
 * Stand-in for the shadowsocks core's bypass list, which can't be had here: the addresses kept
 * out of the tunnel are the project's own bypass IPs.
 */
package bypass

import android.content.Context
import app.vpn.UrlEngine

object BypassUtils {
    fun getBypassIps(context: Context?): MutableList<String> =
            if (context == null) ArrayList() else ArrayList(UrlEngine.getBypassVpnIps(context).map { it.toString() })
}
