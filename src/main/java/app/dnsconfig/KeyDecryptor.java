/*
 * Decrypts package payloads with AES-CBC using a 48-byte key blob fetched from native code, where
 * the slot's entry in a fixed byte table selects the blob. Every failure returns null and records
 * a reason in the caller's AtomicReference.
 */
package app.dnsconfig;

import co.mellevel.lib.openvpn.NativeUtils;

import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class KeyDecryptor {
    private static final byte[] keyBytes = new byte[]{-30, 24, 17, 45, 85, -23, 82, -55, -52, -78};

    // Native key id: low nibble of the index in the high byte, table byte in the low byte.
    private static int buildKeyIndex(int index) {
        // For index 3 the result is 0x300 OR'd with the unsigned table byte at 3; without the 0xFF
        // mask a negative byte would sign-extend over the upper bits.
        return (index & 0xF) << 8 | (keyBytes[index] & 0xFF);
    }

    /**
     * keyId must index keyBytes, so it must be 0 to 9. Each error string ends with the id, for
     * example decode_invalid_key_index_-1.
     */
    public byte[] decrypt(int keyId, byte[] cipherData, AtomicReference<String> decodeErrorRef) {
        try {
            if (keyId < 0 || keyId >= keyBytes.length) {
                decodeErrorRef.set("decode_invalid_key_index_" + keyId);
                return null;
            }
            byte[] key = fetchKey(keyId);
            if (key == null || key.length != 48) {
                decodeErrorRef.set("decode_invalid_key_length_" + keyId);
                return null;
            }
            // The same blob supplies both parts: its first 32 bytes are the AES-256 key and its
            // last 16 bytes are the IV.
            byte[] plainData = aesDecrypt(cipherData, key, 0, 32, key, 32, 16);
            if (plainData == null || plainData.length == 0) {
                decodeErrorRef.set("decode_decrypt_failed_" + keyId);
            }
            return plainData;
        } catch (Exception e) {
            decodeErrorRef.set("decode_exception_" + keyId);
            return null;
        }
    }

    protected byte[] aesDecrypt(byte[] cipherData, byte[] keyData, int keyStart, int keyLen, byte[] ivData, int ivStart, int ivLen) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(keyData, keyStart, keyLen, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivData, ivStart, ivLen);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            return cipher.doFinal(cipherData);
        } catch (Exception e) {
            // Any cipher error, including a padding failure from a wrong key, is wrapped here, and
            // decrypt records it as decode_exception_ followed by the id.
            throw new Exception("decrypt!", e);
        }
    }

    protected byte[] fetchKey(int index) {
        return NativeUtils.getJpgAesKey(buildKeyIndex(index));
    }
}
