/*
 * Stand-in for the shadowsocks core's default-network watcher, which can't be had here: it reports
 * the active network once and resolves and connects through the platform.
 */
package com.github.shadowsocks.net

import android.net.Network
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection

object DefaultNetworkListener {
    fun start(key: Any, listener: (Network?) -> Unit) {
        listener(null)
    }

    fun stop(key: Any) {}

    fun get(): Resolver = Resolver

    object Resolver {
        fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)

        fun openConnection(url: URL): URLConnection = url.openConnection()
    }
}
