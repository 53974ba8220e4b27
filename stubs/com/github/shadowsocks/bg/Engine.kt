/*
 * Stand-in for the shadowsocks core engine pieces the SSR service drives (profile, proxy instance,
 * guarded processes, network monitor, notification, prefetch), which can't be had here. The
 * guarded processes (ss-local, tun2socks) are not executed: the pool's start and close do
 * nothing.
 */
package com.github.shadowsocks.bg

import co.mellevel.lib.model.SSRNodeInfo
import kotlinx.coroutines.CoroutineScope
import java.io.IOException

class Profile(
        val host: String,
        val remotePort: Int,
        val password: String,
        val method: String?,
        val protocol: String?,
        val obfs: String?,
) {
    val formattedName get() = "$host:$remotePort"
    val ipv6 = false
    val proxyApps = false
    val individual = ""
    val bypass = true
    val route = "all"
    val metered = false

    companion object {
        fun from(node: SSRNodeInfo) = Profile(node.serverIp ?: "", node.port, node.password ?: "",
                node.authscheme, node.protocol, node.obfs)
    }
}

class ProxyInstance(val profile: Profile) {
    suspend fun start(service: BaseService.Interface) {
        service.resolver(profile.host)
    }

    fun onStarted() {}

    fun buildCommand(): ArrayList<String> = arrayListOf("ss-local", "-s", profile.host, "-p", profile.remotePort.toString())

    fun shutdown(scope: CoroutineScope) {}
}

class GuardedProcessPool(private val onFatal: suspend (IOException) -> Unit) {
    fun start(cmd: List<String>, onRestartCallback: (suspend () -> Unit)?) {}

    fun close(scope: CoroutineScope) {}
}

class NetMonitor(private val data: BaseService.Data) {
    fun start(interval: Long, data: BaseService.Data) {}

    fun scheduleCheck(delay: Long) {}

    fun close() {}
}

class ServiceNotification(val service: Any, val profileName: String, val vpnPath: String, val channel: String)

object PrefetchLauncher {
    fun launchPrefetchService() {}
}

/** The local DNS forwarder the VPN service adds on top of the base runner. */
object LocalDnsService {
    interface Interface : BaseService.Interface
}
