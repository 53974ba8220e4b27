// Stand-in for Glide's Util: lower-case hex of a SHA-256 digest. See com.bumptech.glide.Glide.
package com.bumptech.glide.util;

public final class Util {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Util() {
    }

    public static String sha256BytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX[v >>> 4];
            chars[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(chars);
    }
}
