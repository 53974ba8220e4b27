/*
 * Static AES helpers using ECB mode with PKCS5 padding, plus an MD5 hex digest. A key string is
 * cut to its first 16 or 24 characters, and those bytes become the raw AES key. The "24" methods
 * and the other methods therefore cannot read each other's output unless the first 24 characters
 * differ from the first 16 in nothing that matters, which in practice they do. Base64 in and out
 * uses the NO_WRAP flag, so encoded text has no line breaks. Failures mostly surface as a null
 * result. The decrypt paths also pass the exception to DeviceInfo.reportError, while the encrypt
 * and cipher-factory paths return silently.
 */
package app.vpn;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.util.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtils {
    /**
     * Decodes the bytes from decryptBase64ToBytes as UTF-8 and returns null when that call returns
     * null. Any exception raised there, including one from malformed Base64, is reported and also
     * yields null.
     */
    public static String decryptBase64ToString(Context context, String base64, String key) {
        String plain = null;
        try {
            byte[] decrypt = decryptBase64ToBytes(context, base64, key);
            if (decrypt != null) {
                plain = new String(decrypt, "UTF-8");
            }
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }
        return plain;
    }

    /**
     * Uses the 16-character key, which gives AES-128 when those characters are ASCII. Returns null
     * for empty input, for a key that is empty or shorter than 16 characters, or when decryption
     * fails, for example a padding error from a wrong key. The Base64 decode sits outside the try,
     * so malformed text throws to the caller.
     */
    public static byte[] decryptBase64ToBytes(Context context, String base64, String key) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        byte[] encrypt = Base64.decode(base64, Base64.NO_WRAP);
        if (encrypt != null && !TextUtils.isEmpty(key) && key.length() >= 16) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

                // Only the first 16 characters count, so a 20-character key and its 16-character
                // prefix decrypt the same data. getBytes uses the default charset, so the key is
                // 16 bytes only when those characters are single-byte.
                SecretKeySpec secretKeySpec = new SecretKeySpec(key.substring(0, 16).getBytes(), "AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                return cipher.doFinal(encrypt);
            } catch (Exception e) {
                DeviceInfo.reportError(e);
            }
        }
        return null;
    }

    /**
     * Works like decryptBase64ToBytes plus UTF-8 decoding, but it needs at least 24 characters and
     * uses the first 24 (AES-192 for ASCII keys). Here the decode is inside the try, so malformed
     * Base64 returns null.
     */
    public static String decryptBase64ToString24(String base64, String key) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            byte[] encrypt = Base64.decode(base64, Base64.NO_WRAP);
            if (encrypt != null && !TextUtils.isEmpty(key) && key.length() >= 24) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

                SecretKeySpec secretKeySpec = new SecretKeySpec(key.substring(0, 24).getBytes(), "AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                byte[] plain = cipher.doFinal(encrypt);
                if (plain != null) {
                    return new String(plain, "UTF-8");
                }
            }
        } catch (Exception e) {
            DeviceInfo.reportError(e);
        }
        return null;
    }

    /**
     * Raw-bytes form of decryptBase64ToString24, used by EncryptedFileUtils for whole-file
     * decryption. A key of 16 to 23 characters is rejected rather than cut to 16.
     */
    public static byte[] decryptBytes24(byte[] encrypt, String key) {
        if (encrypt != null && !TextUtils.isEmpty(key) && key.length() >= 24) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

                SecretKeySpec secretKeySpec = new SecretKeySpec(key.substring(0, 24).getBytes(), "AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                byte[] plain = cipher.doFinal(encrypt);
                return plain;
            } catch (Exception e) {
                DeviceInfo.reportError(e);
            }
        }
        return null;
    }

    /**
     * Encodes the text as UTF-8, encrypts it with the 16-character key and returns NO_WRAP Base64,
     * which decryptBase64ToString reverses. ECB uses no IV, so the same text and key always give
     * the same output. A null valueToEnc throws NullPointerException before the try.
     */
    public static String encryptStringToBase64(String valueToEnc, String key) {
        byte[] values;
        try {
            values = valueToEnc.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        if (!TextUtils.isEmpty(key) && key.length() >= 16) {
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                SecretKeySpec k = new SecretKeySpec(key.substring(0, 16).getBytes(), "AES");
                c.init(Cipher.ENCRYPT_MODE, k);
                return Base64.encodeToString(c.doFinal(values), Base64.NO_WRAP);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Raw-bytes form of encryptStringToBase64, with the same 16-character key rule and a null
     * result on any cipher failure.
     */
    public static String encryptBytesToBase64(byte[] raw, String key) {
        if (!TextUtils.isEmpty(key) && key.length() >= 16) {
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                SecretKeySpec k = new SecretKeySpec(key.substring(0, 16).getBytes(), "AES");
                c.init(Cipher.ENCRYPT_MODE, k);
                return Base64.encodeToString(c.doFinal(raw), Base64.NO_WRAP);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Inverse of decryptBytes24 with the same 24-character rule. Returns null on null input, a
     * short key or a cipher failure.
     */
    public static byte[] encryptBytes24(byte[] raw, String key) {
        if (raw != null && !TextUtils.isEmpty(key) && key.length() >= 24) {
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                SecretKeySpec k = new SecretKeySpec(key.substring(0, 24).getBytes(), "AES");
                c.init(Cipher.ENCRYPT_MODE, k);
                return c.doFinal(raw);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns an initialised decrypt cipher for streaming use, as in EncryptedFileUtils. A Cipher
     * keeps state between update and doFinal, so each stream needs its own instance from a fresh
     * call.
     */
    public static Cipher createDecryptCipher24(String key) {
        if (!TextUtils.isEmpty(key) && key.length() >= 24) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                SecretKeySpec secretKeySpec = new SecretKeySpec(key.substring(0, 24).getBytes(), "AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
                return cipher;
            } catch (Throwable throwable) {
                return null;
            }
        }
        return null;
    }

    /**
     * Encrypt counterpart of createDecryptCipher24. EncryptedFileUtils wraps plaintext with it in
     * a CipherInputStream.
     */
    public static Cipher createEncryptCipher24(String key) {
        if (!TextUtils.isEmpty(key) && key.length() >= 24) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                SecretKeySpec secretKeySpec = new SecretKeySpec(key.substring(0, 24).getBytes(), "AES");
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
                return cipher;
            } catch (Throwable throwable) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or null
     * for null or empty input.
     */
    public static String md5Hex(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(value.getBytes());
            byte[] hash = digest.digest();
            StringBuilder builder = new StringBuilder();
            int length = hash.length;

            for (int i = 0; i < length; ++i) {
                byte b = hash[i];
                // Masking with 255 maps the signed byte into 0..255, so byte -1 becomes "ff"
                // rather than the hex of a negative int.
                String hex = Integer.toHexString(b & 255);

                // Pads single-digit values, so byte 10 gives "a" and is written as "0a", keeping
                // two characters per byte.
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                builder.append(hex);
            }

            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
