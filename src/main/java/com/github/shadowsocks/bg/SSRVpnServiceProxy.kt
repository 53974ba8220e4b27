/*
 * Runs a proxy profile as a system VPN: it builds the tun interface through the held ACVpnService,
 * launches the tun2socks binary against the local SOCKS and DNS ports, and passes it the tun
 * descriptor over a Unix socket. init2 must run first, since most methods dereference mVpnService
 * with !!. startProcesses starts ProtectWorker, then the base processes, then the VPN, and for an
 * iSSR node sends a UDP auth command. The underlying network reported by DefaultNetworkListener is
 * shared state: it is read both by the VPN builder and by ProtectWorker, which binds or protects
 * each socket handed to it.
 */
package com.github.shadowsocks.bg

import android.app.Application
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.Network
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.util.Log
import ssr.SSRProxy
import bypass.BypassUtils
import co.mellevel.lib.ACVpnService
import co.mellevel.lib.model.SSRNodeInfo
import com.github.shadowsocks.acl.AclMatcher
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.net.ConcurrentLocalSocketListener
import com.github.shadowsocks.net.DefaultNetworkListener
import com.github.shadowsocks.utils.printLog
import app.vpn2.BypassManager
import app.vpn2.CommandSender
import app.vpn.VpnHelper
import co.mellevel.lib.VpnAgent
import com.github.shadowsocks.Core
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.LogUtil
import preference.DataStore
import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R

class SSRVpnServiceProxy : SSRProxy, LocalDnsService.Interface {
    var mVpnService: ACVpnService? = null
    override val tag = "ShadowsocksVpnService"

    override val data = BaseService.Data(this)
    private var underlyingNetwork: Network? = null
    /**
     * On API 28 and above with a metered profile this yields null, leaving the system to pick the
     * network; otherwise it is a one-element array, or null while no network is known yet.
     */
    private val underlyingNetworks: Array<Network>?
        get() {
            return if (Build.VERSION.SDK_INT >= 28 && metered) null else underlyingNetwork?.let { arrayOf(it) }
        }
    /**
     * Set in startVpn just before the builder reads underlyingNetworks and cleared in
     * killProcesses, so network changes reach the live VPN only while it is up.
     */
    private var active = false
    private var metered = false
    private fun setUnderlyingNetwork(network: Network?) {
        underlyingNetwork = network
        // Before startVpn only the field changes; the builder picks the value up when the tun is
        // established.
        if (active) mVpnService!!.setUnderlyingNetworks(underlyingNetworks)
    }

    fun obfsEncrypt_authInfo_buffer(authInfo:String?, encodeString:String?):ByteArray {
        return AclMatcher.obfsEncrypt_authInfo_buffer(authInfo,encodeString)
    }

    override fun onBind(intent: Intent) = super<LocalDnsService.Interface>.onBind(intent)

    /**
     * Lets `use` close a raw descriptor received over a socket through Os.close once the protect
     * reply has been written.
     */
    class CloseableFd(val fd: FileDescriptor) : Closeable {
        override fun close() = Os.close(fd)
    }

    private var worker: ProtectWorker? = null
    private var conn: ParcelFileDescriptor? = null
    /**
     * Registers the callback before the VPN exists, so underlyingNetwork already tracks the
     * default network when startVpn reads it.
     */
    suspend override fun preInit() = DefaultNetworkListener.start(this) { setUnderlyingNetwork(it) }

    override suspend fun resolver(host: String) = DefaultNetworkListener.get().getAllByName(host)

    override suspend fun openConnection(url: URL) = DefaultNetworkListener.get().openConnection(url)

    override fun buildAdditionalArguments(cmd: ArrayList<String>) = cmd.apply { add("-V") }

    override fun createNotification(profileName: String, vpnPath: String): ServiceNotification =
            ServiceNotification(this, profileName, vpnPath, "VPN Service")

    // hands the tun descriptor to tun2socks, retrying with a growing delay
    private suspend fun sendFd(fd: FileDescriptor) {
        val path = File(Core.deviceContext().noBackupFilesDir, "sock_path").absolutePath
        var tries = 0
        while (true) try {
            // The wait doubles from 50 ms: 50, 100, 200, 400, 800, 1600, 3200, so at most seven
            // attempts over about 6.35 s of waiting.
            delay(50L shl tries)
            return LocalSocket().use { localSocket ->
                localSocket.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
                localSocket.setFileDescriptorsForSend(arrayOf(fd))
                // The descriptor travels as ancillary data on this single written byte, which
                // ProtectWorker-style readers consume with one read.
                localSocket.outputStream.write(42)
            }
        } catch (e: IOException) {
            Log.e("sendFd", "error", e)
            // Failures with tries 0 to 5 retry; the seventh failure, with tries at 6, is rethrown
            // to the caller.
            if (tries > 5) throw e else tries++
        }
    }

    private suspend fun startVpn(): FileDescriptor {
        val profile = data.proxy!!.profile
        val builder = mVpnService!!.createVpnBuilder()
                .setSession(profile.formattedName)
                .setMtu(VPN_MTU)
                .addAddress(PRIVATE_VLAN4_CLIENT, 30)
                .addDnsServer(PRIVATE_VLAN4_ROUTER)
        if (profile.ipv6) {
            builder.addAddress(PRIVATE_VLAN6_CLIENT, 126)
            builder.addRoute("::", 0)
        }

        if (profile.proxyApps) {
            val me = mVpnService!!.packageName
            // The app list is newline-separated package names minus this app; in bypass mode
            // listed apps are excluded, otherwise only they are routed, plus this app itself.
            // Unknown packages are logged and skipped.
            for (pkg in profile.individual.split('\n').filter { it != me }) try {
                if (profile.bypass) {
                    builder.addDisallowedApplication(pkg)
                } else {
                    builder.addAllowedApplication(pkg)
                }
            } catch (ex: PackageManager.NameNotFoundException) {
                printLog(ex)
            }
            if (!profile.bypass) builder.addAllowedApplication(me)
        }

        val TAG = "bypass_ip"
        LogUtil.debug("ping route = ", profile.route)

        val bypassSet = IPRangeSet()
        val tmpBypassHosts = BypassUtils.getBypassIps(mVpnService)
        // Entries matching the string form of an IP already in BypassManager's resolvedIps are
        // removed, so those addresses stay routed through the tunnel.
        tmpBypassHosts.removeAll(BypassManager.getInstance().resolvedIps.map { it.toString() })
        for (ip in tmpBypassHosts) {
            try {
                LogUtil.debug(TAG, "SSR set bypath ip : $ip")
                bypassSet.add(IPRange(ip, 32))
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            }
        }
        // The server host is always excluded as a /32, keeping the proxy's own traffic off the
        // tun.
        bypassSet.add(IPRange(profile.host, 32))

        val vpn = IPRangeSet()
        // Routes are the whole IPv4 space minus the bypass set; with only the server excluded,
        // every other address is routed into the tun.
        vpn.add(IPRange("0.0.0.0", 0))
        vpn.remove(bypassSet)
        for (range in vpn.subnets()) {
            try {
                builder.addRoute(range.from, range.prefix)
            } catch (e: IllegalArgumentException) {
                // Ranges rejected by addRoute are skipped only when they are multicast; any other
                // rejection aborts the start.
                if (!range.from.isMulticastAddress) throw e
            }
        }

        metered = profile.metered
        active = true
        builder.setUnderlyingNetworks(underlyingNetworks)
        // Builder.establish returns null when the VPN is not prepared; the exception then reports
        // the reboot_required string.
        val conn = builder.establish() ?: throw NullConnectionException()
        this.conn = conn

        val nativeLibraryDir = mVpnService!!.applicationInfo.nativeLibraryDir
        // sock_path here is the same name sendFd connects to under noBackupFilesDir; DNS from the
        // tun is forwarded to the local DNS port on 127.0.0.1.
        val cmd = arrayListOf(
            File(nativeLibraryDir, "libtun2socks.so").absolutePath,
            "--netif-ipaddr", PRIVATE_VLAN4_ROUTER,
            "--socks-server-addr", DataStore.listenAddress() + ":" + DataStore.socksPort(),
            "--tunmtu", VPN_MTU.toString(),
            "--sock-path", "sock_path",
            "--dnsgw", "127.0.0.1:" + DataStore.dnsPort(),
            "--loglevel", "warning"
        )

        if (profile.ipv6) {
            cmd += "--netif-ip6addr"
            cmd += PRIVATE_VLAN6_ROUTER
        }
        cmd += "--enable-udprelay"

        // Whenever the pool restarts tun2socks, the new process has no tun, so the descriptor is
        // sent again; an ErrnoException stops the runner with its message.
        data.processPool!!.start(cmd, onRestartCallback = {
            try {
                sendFd(conn.fileDescriptor)
            } catch (e: ErrnoException) {
                Log.e("startVpn", "error", e)
                stopRunner(false, e.message)
            }
        })

        // The first launch's descriptor is sent by startProcesses, not by the restart callback.
        return conn.fileDescriptor
    }

    override suspend fun startProcesses() {
        // The worker listens on protect_path before any process starts, so early protect requests
        // find a listener.
        worker = ProtectWorker().apply { start() }
        super<LocalDnsService.Interface>.startProcesses()
        sendFd(startVpn())
        // An iSSR node opens its command session: the server's answer, kept by parseReceived for
        // the heartbeat and the close command, makes the service Connected.
        if (ssrNodeInfo?.isIssr == true) {
            val profile = data.proxy!!.profile
            // The auth buffer comes from the VPN user name and password and is framed with the
            // agent's connectId.
            val auth = obfsEncrypt_authInfo_buffer(VpnHelper.buildVpnUserName(mVpnService), VpnHelper.getUserPassword(mVpnService))
            val frame = CommandSender.buildCommand(auth, VpnAgent.getInstance(mVpnService!!).connectId)
            data.udpClient?.send(frame.toByteArray(), profile.host, profile.remotePort) {
                CommandSender.parseReceived(it)
                data.changeState(BaseService.State.Connected)
            }
        }
    }

    override fun killProcesses(scope: CoroutineScope) {
        super<LocalDnsService.Interface>.killProcesses(scope)
        // Cleared first so later network callbacks stop pushing networks to a VPN being torn down.
        active = false
        scope.launch { DefaultNetworkListener.stop(this) }
        worker?.shutdown(scope)
        worker = null
        conn?.close()
        conn = null
    }

    private inner class ProtectWorker : ConcurrentLocalSocketListener("ShadowsocksVpnThread",
            File(Core.deviceContext().noBackupFilesDir, "protect_path")) {
        override fun acceptInternal(socket: LocalSocket) {
            // Consumes the one-byte payload; single() then throws unless exactly one descriptor
            // arrived.
            socket.inputStream.read()
            val fd = socket.ancillaryFileDescriptors!!.single()!!
            CloseableFd(fd).use {
                val output = socket.outputStream
                val network = underlyingNetwork
                // With no known network the raw int is passed to VpnService.protect; otherwise the
                // socket is bound to that network.
                val ret = if (network == null) mVpnService!!.protect(getInt.invoke(fd) as Int) else try {
                    network.bindSocket(fd)
                    true
                } catch (e: IOException) {
                    // errno 64 (ENONET) is not logged
                    if ((e.cause as? ErrnoException)?.errno != 64) printLog(e)
                    false
                }
                // 0 reports success, 1 failure
                output.write(if (ret) 0 else 1)
            }
        }
    }

    inner class NullConnectionException : NullPointerException() {
        /**
         * Resolved through mVpnService, so this message also needs init2 to have run.
         */
        override fun getLocalizedMessage() = mVpnService!!.getString(R.string.reboot_required)
    }

    override fun onDestroy() {
        data.netMonitor.close()
    }

    /**
     * Revoking VPN permission stops the runner with its defaults.
     */
    override fun onRevoke() = stopRunner()

    override fun init2(application: Application?, acVpnService: ACVpnService) {
        mVpnService = acVpnService
        // data is given the service before Core and ProfileManager are set up; Core.init runs only
        // when an application is passed.
        data.setVpnService(mVpnService!!)
        application?.let { Core.init(it) }
        ProfileManager.initialize()
    }

    override fun startRunner() {

        super<LocalDnsService.Interface>.startRunner()
    }

    override fun stopRunner(stopService: Boolean, msg: String?) {
        super<LocalDnsService.Interface>.stopRunner(stopService, msg)
    }

    override fun stopVpn() {
        Core.appContext().sendBroadcast(Intent("com.github.shadowsocks.CLOSE"))
        data.udpClient?.close()
        // The close command is sent only when an iSSR payload was stored and a proxy is still set;
        // the payload is encrypted with 3 and cleared first, so a repeat call sends nothing.
        if(CommandSender.getLastPayload() == null) return
        if(data.proxy == null) return
        val profile = data.proxy!!.profile
        val buffer = AclMatcher.encrypt_cmdInfo_buffer(CommandSender.getLastPayload(), 3)
        CommandSender.clearLastPayload()
        CommandSender.sendUdp(profile.host, profile.remotePort, buffer)

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int, nodeInfo: SSRNodeInfo): Int {
        // Kept in the companion so startProcesses can check isIssr; any service mode other than
        // "vpn" stops the runner and returns START_NOT_STICKY.
        ssrNodeInfo = nodeInfo
        if (DataStore.serviceMode() == "vpn") {
            return super<LocalDnsService.Interface>.onStartCommand(intent, flags, startId)
        }
        stopRunner()
        return Service.START_NOT_STICKY
    }

    companion object {
        var ssrNodeInfo: SSRNodeInfo? = null

        // reads the raw int value of a FileDescriptor; looked up on first use, as only Android's
        // FileDescriptor has it
        private val getInt by lazy {
                // The lookup happens on first protect call, so a missing method surfaces only
                // then.
                FileDescriptor::class.java.getDeclaredMethod("getInt\$") }
        private const val PRIVATE_VLAN4_CLIENT = "172.19.0.1"
        private const val PRIVATE_VLAN4_ROUTER = "172.19.0.2"
        private const val PRIVATE_VLAN6_CLIENT = "fdfe:dcba:9876::1"
        private const val PRIVATE_VLAN6_ROUTER = "fdfe:dcba:9876::2"
        /**
         * Used both as the tun MTU and as tun2socks' --tunmtu, so the two stay equal.
         */
        private const val VPN_MTU = 1500
    }
}
