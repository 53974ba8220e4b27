/*
 * Checks SHA256withRSA signatures against public keys given as base64 X.509 text, taken either
 * from two built-in keys chosen by sign id or from an ExtraKeyProvider. Both paths decode the key,
 * build an RSA PublicKey and verify the given slices. When a key is absent or malformed, or the
 * check errors, they return false instead of throwing.
 */
package app.dnsconfig;

import android.util.Base64;

import app.util.Logger;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

abstract class SignatureVerifier {
    private static final String TAG = "DNSG-JpgV";

    /**
     * Returns null for any id other than 1 or 2, which makes verifyWithKey return false.
     */
    private static String getPublicKeyPem(int id) {
        String key = null;
        if (id == 1) {
            key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu7qw+GucKLOXIA/iPcKEt5tQtJis0aINHKfi6Sf1zlyZp1oL9U1l0GL3uAlGeOL4imm4NeebKzHAjPHcYyTI9yOHMC9oFtNEG1UCna9on82gRLIRwpgYIJE/h/3ZPVBV6nMM0G3ZeuIFDCHlQ6859uMAWHrRicMgZ+DZePsHI9ZYkYk2rezo/67T/zZqwVGlHPYc2qrVof0wITQ5IJvBkB/0UBKPpiYbaf9aH6FmLIzaUTy7kHXLcjANR+H2JI+xeZvN0sMUF3z5aAyjH+hecTo9tTwzGsa+p+TTmrnR/EWeWNUF2DykvpKeLtkIXYUCA54Z23NQTyoMVpJz71/lXQIDAQAB";
        } else if (id == 2) {
            key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu9NbB01YompF1ogLwn/TLFY5OvFjouWiedex9IOl4jTqF/uiwHZMDQWkD9VxjmYNSdXtwuHdNWGD0W70vrZX0kI7tORMQ+OXze1CSdwS1diytV9zOgAC83d3mORrGNC6wLOqkaHFNTqX2Mpc/Wlos/OfewlhqMR8yM8W/pNLfUCTjI8exGRIlQO4rzIVNFaT3ccwFS2FkXC9Uk+8Xwnzthxb1ENzOGcqQndErvaKeBM7DkYsbEW87qUTQepZFGMFLJ1OiqMcYnyYQv2GuQQIZsOsyRaveBJBXSmEKxzDwPYDYIiX+LncUOgdjIifFsJkXG/xyf0CnyfkdKa+Y2EAEQIDAQAB";
        }
        return key;
    }

    private static PublicKey parsePublicKey(String keyPem) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Takes bare base64 of X.509 SubjectPublicKeyInfo bytes; a malformed key throws here, and
        // both callers catch and log it.
        byte[] keyBytes = Base64.decode(keyPem, Base64.DEFAULT);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(spec);
    }

    static boolean verifyWithKey(
            int keyId,
            byte[] sig,
            int sigOffset,
            int sigLength,
            byte[] data,
            int dataOffset,
            int dataLength
    ) {
        // No log is written when the id has no key, only when parsing or verifying throws.
        String keyPem = getPublicKeyPem(keyId);
        if (keyPem == null) return false;

        try {
            PublicKey publicKey = parsePublicKey(keyPem);
            return verifyRsa(publicKey, sig, sigOffset, sigLength, data, dataOffset, dataLength);
        } catch (Throwable e) {
            Logger.errorWithThrowable(TAG, e, "verify err.");
        }
        return false;
    }

    /**
     * Only the given ranges are hashed and checked, and a signature of the wrong length may throw
     * SignatureException instead of returning false.
     */
    private static boolean verifyRsa(PublicKey publicKey, byte[] sign, int signStart, int signLength, byte[] data, int dataStart, int dataLength) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(data, dataStart, dataLength);
        return signature.verify(sign, signStart, signLength);
    }

    /**
     * A null provider, which is what an unset property gives, or a null key yields false without
     * logging. The provider receives the same sign id as the built-in lookup.
     */
    static boolean verifyWithExtraKey(
            ExtraKeyProvider provider,
            int keyId,
            byte[] sig,
            int sigOffset,
            int sigLength,
            byte[] data,
            int dataOffset,
            int dataLength
    ) {
        if (provider == null) {
            return false;
        }

        String keyPem = provider.getKey(keyId);
        if (keyPem == null) return false;

        try {
            PublicKey publicKey = parsePublicKey(keyPem);
            return verifyRsa(publicKey, sig, sigOffset, sigLength, data, dataOffset, dataLength);
        } catch (Throwable e) {
            Logger.errorWithThrowable(TAG, e, "verifyByExtraKey err.");
        }
        return false;
    }
}
