/*
 * Stand-in for the shadowsocks core's profile database, which can't be had here; profiles come
 * from the SSR node info instead.
 */
package com.github.shadowsocks.database

object ProfileManager {
    fun initialize() {}
}
