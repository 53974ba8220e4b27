/*
 * Stand-in for the shadowsocks core's unix-socket listener, which needs native local sockets that
 * can't be had here: the thread waits until shut down, and no engine process connects to it.
 */
package com.github.shadowsocks.net

import android.net.LocalSocket
import java.io.File
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CountDownLatch

abstract class ConcurrentLocalSocketListener(name: String, val socketFile: File) : Thread(name) {
    private val stopped = CountDownLatch(1)

    protected abstract fun acceptInternal(socket: LocalSocket)

    override fun run() {
        stopped.await()
    }

    fun shutdown(scope: CoroutineScope) {
        stopped.countDown()
    }
}
