/*
 * Stand-in for the shadowsocks core's Core object (the app and device contexts it keeps), which
 * can't be had here.
 */
package com.github.shadowsocks

import android.app.Application
import android.content.Context

object Core {
    lateinit var app: Application

    fun init(application: Application) {
        app = application
    }

    fun appContext(): Context = app

    fun deviceContext(): Context = app
}
