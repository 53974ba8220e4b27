package com.github.shadowsocks.bg

import android.content.BroadcastReceiver
import android.os.Handler
import android.util.Log

import co.mellevel.lib.ACVpnService
import co.mellevel.lib.net.UdpClient
import app.util.Logger

import com.github.shadowsocks.Core
import com.github.shadowsocks.acl.AclMatcher
import com.github.shadowsocks.net.NetTester
import com.github.shadowsocks.utils.createReceiver

import kotlinx.coroutines.Job

object BaseService {
    class Data(private val service: Interface) {
        private var vpnService: ACVpnService? = null
        var processPool: GuardedProcessPool? = null

        var proxy: ProxyInstance? = null
        var secondaryProxy: ProxyInstance? = null

        var stopping = false
        var ioScope: Job? = null

        private val netTestHandler: Handler = Handler()
        private var heartbeatHandler: Handler = Handler()
        private var netTestDelay = 2000L
        var udpClient: UdpClient? = UdpClient()
            private set

        var state = BaseService.State.Stopped
            private set
        val closeReceiver: BroadcastReceiver = createReceiver { _, intent ->
            when (intent.action) {
                "com.github.shadowsocks.RELOAD" -> service.reload()
                else -> {
                    // Pending heartbeat and net-test callbacks are removed first, so none of them
                    // runs after the runner is stopped.
                    heartbeatHandler.removeCallbacksAndMessages(null)
                    netTestHandler.removeCallbacksAndMessages(null)
                    Logger.info("protocol_retry_project", "cancelTest")
                    netTester.cancelByManual()
                    service.stopRunner()
                }
            }
        }

        val netMonitor = NetMonitor(this)
        var netTester = NetTester()
            private set

        fun getVpnService(): ACVpnService? = vpnService

        fun setVpnService(vpnServer: ACVpnService) {
            vpnService = vpnServer
        }

        fun setNotification(notification: ServiceNotification?) {
        }

        fun closeNetMonitor() {
            netMonitor.close()
        }

        fun startNetMonitor() {
            netMonitor.start(1000, this)
        }

        fun changeState(s: BaseService.State, msg: String? = null) {
            // A repeated state with no message is dropped, so the VPN service is not told twice
            // and the Connected timers are not posted again. A message always forces a new report.
            if (state == s && msg == null) return
            // The VPN service is notified before state changes, while state still holds the
            // previous value.
            notifyAcVpnService(s, msg)
            state = s
        }

        fun notifyAcVpnService(s: BaseService.State, msg: String?) {
            vpnService?.run {
                // state codes reported to the VPN service
                var reason = 0
                // Only Connecting, Connected and Stopped are reported; any other state returns
                // without a report. Connecting reports 2 and then 4.
                when (s) {
                    BaseService.State.Connecting -> {
                        this@run.handleStatus("ssr", 2)
                        reason = 4
                    }
                    BaseService.State.Connected -> {
                        reason = 8
                    }
                    BaseService.State.Stopped -> {
                        reason = 0
                    }
                    else -> return
                }
                this@run.handleStatus("ssr", reason)
                // Only the Connected report (8) schedules the net test after netTestDelay (2000
                // ms), plus the 30 000 ms heartbeat for isIssr nodes.
                if (reason == 8) {
                    netTestHandler.postDelayed({ onNetTest() }, netTestDelay)
                    val info = SSRVpnServiceProxy.getNodeInfo()
                    if (info?.isIssr == true) {
                        heartbeatHandler.postDelayed({ onHeartUdp() }, 30 * 1000L)
                    }
                }
            }
        }

        private fun onHeartUdp() {
            // The heartbeat keeps rescheduling itself only while Connected, so any other state
            // ends the chain. The send is skipped when there is no command info or proxy, but the
            // next beat is still posted.
            if (state == BaseService.State.Connected) {
                if (UdpClient.getCmdInfo() != null && this.proxy != null) {
                    val profile = proxy!!.profile
                    val udpCmd: ByteArray = AclMatcher.encrypt_cmdInfo_buffer(UdpClient.getCmdInfo(), 2)
                    Log.d("inno_ssr", "heartupd")
                    UdpClient.send(profile.host, profile.remotePort, udpCmd)
                }
                heartbeatHandler.postDelayed({ onHeartUdp() }, 30 * 1000L)
            }
        }

        private fun onNetTest() {
            if (udpClient != null) {
                val info = SSRVpnServiceProxy.getNodeInfo()
                // For isIssr nodes no test runs. Code 12 is reported and a "close" command is
                // written to the cache directory instead.
                if (info?.isIssr == true) {
                    vpnService?.handleStatus("ssr", 12)
                    ACVpnService.writeLogFifo(Core.app.cacheDir.absolutePath, "close")
                    return
                }
            }
            netMonitor?.scheduleCheck(0L)
            netTester.startTest(vpnService, netMonitor)
        }
    }
}
