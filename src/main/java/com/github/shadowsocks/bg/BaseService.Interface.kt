package com.github.shadowsocks.bg

import com.github.shadowsocks.Core
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R
import com.github.shadowsocks.utils.errorMessage
import com.github.shadowsocks.utils.logError

import java.net.BindException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

/**
 * This runs the proxies, then the guarded processes, then the onStarted callbacks. Every failure
 * except cancellation ends in stopWithError, and ioScope is cleared in all cases.
 */
suspend fun BaseService.Interface.startService(proxy: ProxyInstance, data: BaseService.Data)  {

    try {
        PrefetchLauncher.launchPrefetchService()
        prepare()

        proxy.start(this)
        data.secondaryProxy?.start(this)

        // The pool must exist before startProcesses runs. Any process failure is logged and stops
        // the service.
        data.processPool = GuardedProcessPool {
            logError(it)
            stopWithError(false, it.errorMessage())
        }

        startProcesses()
        proxy.onStarted()
        data.secondaryProxy?.onStarted()

        val info = SSRVpnServiceProxy.ssrNodeInfo
        // With no node info, or for an isIssr node, state is left unchanged here: an isIssr node
        // becomes Connected when its command session answers (SSRVpnServiceProxy.startProcesses).
        if (info != null && !info.isIssr) {
            data.changeState(BaseService.State.Connected)
        }
    } catch (_: CancellationException) { // nothing to do on cancellation
    } catch (_: UnknownHostException) {
        stopWithError(false, Core.app.getString(R.string.invalid_server))
    } catch (e: Throwable) {
        // These two exceptions still stop the service but are not logged.
        if (e !is BindException && e !is SSRVpnServiceProxy.NullConnectionException) logError(e)
        stopWithError(false,
            "${Core.app.getString(R.string.service_failed)}: ${e.errorMessage()}")
    } finally {
        data.ioScope = null
    }

    return
}
