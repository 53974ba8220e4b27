/*
 * Stand-in for the shadowsocks core's connectivity test after connect, which can't be had here:
 * it opens a TCP connection to the SSR server and reports 12 (usable) or 13 (failed) to the
 * service, as the engine does.
 */
package com.github.shadowsocks.net

import co.mellevel.lib.ACVpnService
import com.github.shadowsocks.bg.NetMonitor
import com.github.shadowsocks.bg.SSRVpnServiceProxy
import java.net.InetSocketAddress
import java.net.Socket

class NetTester {
    @Volatile
    private var cancelled = false

    fun cancelByManual() {
        cancelled = true
    }

    fun startTest(service: ACVpnService?, monitor: NetMonitor?) {
        cancelled = false
        val node = SSRVpnServiceProxy.ssrNodeInfo ?: return
        Thread {
            val ok = try {
                Socket().use { it.connect(InetSocketAddress(node.serverIp, node.port), 3000) }
                true
            } catch (e: Exception) {
                false
            }
            if (!cancelled) service?.handleStatus("ssr", if (ok) 12 else 13)
        }.start()
    }
}
