/*
 * Stand-in for the shadowsocks core's address range sets, which can't be had here; it rests on the
 * project's strongSwan RouteSet.
 */
package com.github.shadowsocks.bg

import co.mellevel.lib.strongswan.NetworkAddress
import co.mellevel.lib.strongswan.RouteSet
import java.net.InetAddress

class IPRange(address: String, prefix: Int) {
    internal val network = NetworkAddress(address, prefix)
    val from: InetAddress get() = network.address
    val prefix: Int get() = network.prefix

    internal constructor(network: NetworkAddress) : this(network.address.hostAddress!!, network.prefix)
}

class IPRangeSet {
    private val set = RouteSet()

    fun add(range: IPRange) = set.add(range.network)

    fun remove(other: IPRangeSet) = set.exclude(other.set)

    fun subnets(): List<IPRange> = set.networks.map { IPRange(it) }
}
