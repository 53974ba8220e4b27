/*
 * Stand-in for the shadowsocks core's settings store, which can't be had here: the SSR engine runs
 * in VPN mode on the usual local ports.
 */
package preference

object DataStore {
    fun serviceMode() = "vpn"
    fun listenAddress() = "127.0.0.1"
    fun socksPort() = 1080
    fun dnsPort() = 5450
}
