/*
 * Stand-in for the shadowsocks core's log helper, which can't be had here.
 */
package logging

import android.util.Log

object LogUtil {
    fun debug(tag: String, msg: String?) {
        Log.d(tag, msg ?: "")
    }
}
