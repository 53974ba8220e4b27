/*
 * Stand-in for the shadowsocks core's small helpers (logging, error text, receivers), which can't
 * be had here.
 */
package com.github.shadowsocks.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

fun printLog(t: Throwable) {
    Log.w("shadowsocks", t)
}

fun logError(t: Throwable) = printLog(t)

fun Throwable.errorMessage(): String = localizedMessage ?: javaClass.name

fun createReceiver(callback: (Context, Intent) -> Unit): BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = callback(context, intent)
}
