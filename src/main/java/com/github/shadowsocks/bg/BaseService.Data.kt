/*
 * Holds the proxy service's connection state and lifecycle. onStartCommand builds a ProxyInstance
 * from SSRVpnServiceProxy.ssrNodeInfo, reports Connecting and runs preInit and then startService
 * in a coroutine. stopRunner tears the proxy down on the Default dispatcher. Data keeps the state
 * shared by both paths and passes each state change on to ACVpnService as a numeric status. On
 * Connected it also schedules a network test and, for isIssr nodes, a repeating UDP heartbeat on
 * Handlers, which the close broadcast cancels.
 */
package com.github.shadowsocks.bg

import android.content.BroadcastReceiver
import android.os.Handler
import android.util.Log

import co.mellevel.lib.ACVpnService
import app.vpn2.CommandSender
import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import app.util2.BroadcastUtil
import android.os.IBinder
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.util.Logger

import com.github.shadowsocks.Core
import com.github.shadowsocks.acl.AclMatcher
import com.github.shadowsocks.net.NetTester
import com.github.shadowsocks.utils.createReceiver

import kotlinx.coroutines.Job

object BaseService {
    /**
     * notifyAcVpnService reports only Connecting, Connected and Stopped; Idle and Stopping change
     * the state field without any call to ACVpnService.
     */
    enum class State { Idle, Connecting, Connected, Stopping, Stopped }

    /**
     * A proxy service as the SSR engine runs it: the runner starts the proxy and its processes
     * in a coroutine and reports each state to ACVpnService through Data.
     */
    interface Interface {
        val data: Data
        val tag: String

        fun createNotification(profileName: String, vpnPath: String): ServiceNotification

        fun onBind(intent: Intent): IBinder? = null

        /**
         * stopRunner only launches its teardown, so startRunner runs before that teardown has
         * finished.
         */
        fun reload() {
            stopRunner(false)
            startRunner()
        }

        suspend fun preInit() {}

        suspend fun resolver(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

        suspend fun openConnection(url: URL): URLConnection = url.openConnection()

        fun buildAdditionalArguments(cmd: ArrayList<String>): ArrayList<String> = cmd

        fun prepare() {}

        /** Starts the proxy's local process (ss-local) in the pool. */
        suspend fun startProcesses() {
            // With no proxy set, nothing starts; if processPool is still null, the safe call skips
            // the start as well.
            val proxy = data.proxy ?: return
            data.processPool?.start(buildAdditionalArguments(proxy.buildCommand()), null)
        }

        fun startRunner() {}

        /**
         * The pool is closed and cleared before the proxy shuts down; clearing the proxy reference
         * is left to the caller, as stopRunner does.
         */
        fun killProcesses(scope: CoroutineScope) {
            data.processPool?.close(scope)
            data.processPool = null
            data.proxy?.shutdown(scope)
        }

        fun stopRunner(stopService: Boolean = true, msg: String? = null) {
            // The stopping flag turns repeated calls into no-ops while a teardown is running; it
            // is cleared only after Stopped has been reported.
            if (data.stopping) return
            data.stopping = true
            data.changeState(State.Stopping)
            GlobalScope.launch(Dispatchers.Default) {
                killProcesses(this)
                data.proxy = null
                data.secondaryProxy = null
                // Passing msg makes changeState report Stopped even when the state already is
                // Stopped, so an error text still reaches the VPN service.
                data.changeState(State.Stopped, msg)
                data.stopping = false
            }
        }

        fun stopWithError(stopService: Boolean, msg: String?) = stopRunner(stopService, msg)

        fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
            // A start is accepted only from Stopped or Idle, and only when node info exists;
            // otherwise it returns with no side effects.
            if (data.state != State.Stopped && data.state != State.Idle) return Service.START_NOT_STICKY
            val node = SSRVpnServiceProxy.ssrNodeInfo ?: return Service.START_NOT_STICKY
            // The flag keeps later starts from registering the same receiver again.
            if (!data.closeReceiverRegistered) {
                data.closeReceiverRegistered = true
                val filter = IntentFilter()
                filter.addAction("com.github.shadowsocks.CLOSE")
                filter.addAction("com.github.shadowsocks.RELOAD")
                BroadcastUtil.register(Core.app, data.closeReceiver, filter)
            }
            // The proxy is stored and Connecting reported before the coroutine runs, so a stop
            // arriving meanwhile finds the proxy to shut down.
            val proxy = ProxyInstance(Profile.from(node))
            data.proxy = proxy
            data.changeState(State.Connecting)
            GlobalScope.launch(Dispatchers.Default) {
                preInit()
                startService(proxy, data)
            }
            return Service.START_NOT_STICKY
        }
    }

    class Data(private val service: Interface) {
        private var vpnService: ACVpnService? = null
        var processPool: GuardedProcessPool? = null

        var proxy: ProxyInstance? = null
        var secondaryProxy: ProxyInstance? = null

        var stopping = false
        var closeReceiverRegistered = false
        var ioScope: Job? = null

        private val netTestHandler: Handler = Handler()
        private var heartbeatHandler: Handler = Handler()
        private var netTestDelay = 2000L
        var udpClient: CommandSender? = CommandSender()
            private set

        /**
         * Starting at Stopped lets the first onStartCommand pass its state check.
         */
        var state = BaseService.State.Stopped
            private set
        /**
         * RELOAD restarts the runner. Any other action cancels the pending heartbeat and net-test
         * callbacks and the running test before stopping, so none of them fires after shutdown.
         */
        val closeReceiver: BroadcastReceiver = createReceiver { _, intent ->
            when (intent.action) {
                "com.github.shadowsocks.RELOAD" -> service.reload()
                else -> {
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

        /**
         * A repeat of the current state without a message is dropped. The VPN service is notified
         * before state is updated, so during the notification state still holds the previous
         * value.
         */
        fun changeState(s: BaseService.State, msg: String? = null) {
            if (state == s && msg == null) return
            notifyAcVpnService(s, msg)
            state = s
        }

        /**
         * Nothing is sent while no VPN service is set. Connecting makes two handleStatus calls (2,
         * then 4), Connected sends 8 and Stopped sends 0.
         */
        fun notifyAcVpnService(s: BaseService.State, msg: String?) {
            vpnService?.run {
                // state codes reported to the VPN service
                var reason = 0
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
                // Only Connected schedules the net test, after netTestDelay (2000 ms), and, for an
                // isIssr node, the first heartbeat 30 seconds later.
                if (reason == 8) {
                    netTestHandler.postDelayed({ onNetTest() }, netTestDelay)
                    val info = SSRVpnServiceProxy.ssrNodeInfo
                    if (info?.isIssr == true) {
                        heartbeatHandler.postDelayed({ onHeartUdp() }, 30 * 1000L)
                    }
                }
            }
        }

        /**
         * The heartbeat reschedules itself every 30 seconds only while the state is Connected, so
         * any other state ends the chain at the next tick. A packet is sent to the profile's host
         * and remotePort only when a last payload and a proxy both exist.
         */
        private fun onHeartUdp() {
            if (state == BaseService.State.Connected) {
                if (CommandSender.getLastPayload() != null && this.proxy != null) {
                    val profile = proxy!!.profile
                    val udpCmd: ByteArray = AclMatcher.encrypt_cmdInfo_buffer(CommandSender.getLastPayload(), 2)
                    Log.d("inno_ssr", "heartupd")
                    CommandSender.sendUdp(profile.host, profile.remotePort, udpCmd)
                }
                heartbeatHandler.postDelayed({ onHeartUdp() }, 30 * 1000L)
            }
        }

        /**
         * When udpClient is set and the node is isIssr, the test is skipped: status 12 is reported
         * and "close" is written through writeLogFifo under the cache directory. Otherwise an
         * immediate monitor check is scheduled and NetTester starts.
         */
        private fun onNetTest() {
            if (udpClient != null) {
                val info = SSRVpnServiceProxy.ssrNodeInfo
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
