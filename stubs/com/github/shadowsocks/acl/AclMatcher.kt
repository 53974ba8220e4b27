/*
 * Stand-in for the shadowsocks core's native AclMatcher (command and auth-info encryption), which
 * can't be had here: it frames the bytes as they are, a type byte first.
 */
package com.github.shadowsocks.acl

object AclMatcher {
    @JvmStatic
    fun obfsEncrypt_authInfo_buffer(authInfo: String?, encodeString: String?): ByteArray =
            ((authInfo ?: "") + (encodeString ?: "")).toByteArray()

    @JvmStatic
    fun encrypt_cmdInfo_buffer(cmdInfo: ByteArray?, type: Int): ByteArray =
            byteArrayOf(type.toByte()) + (cmdInfo ?: ByteArray(0))
}
