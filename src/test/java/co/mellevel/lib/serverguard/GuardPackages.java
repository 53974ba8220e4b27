package co.mellevel.lib.serverguard;

import co.mellevel.lib.openvpn.NativeUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds server guard packages the way the vendor does, signed with a test key: image bytes up
 * to FF D9, a zip of "_" (key id) and "$" (AES-256-CBC payload), a 7-byte BCD time, a 256-byte
 * SHA256withRSA signature and the sign id byte.
 */
public final class GuardPackages {
    private GuardPackages() {
    }

    /**
     * The public key (base64 X.509) the package shipped with the app (assets/server_guard.jpg)
     * is signed with, a test-only key in native-keys.properties.
     */
    public static String shippedPackageKey() throws Exception {
        Properties keys = new Properties();
        try (InputStream in = GuardPackages.class.getResourceAsStream("/native-keys.properties")) {
            keys.load(in);
        }
        return keys.getProperty("server_guard_key");
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** time is yyyyMMddHHmmss. */
    static byte[] build(PrivateKey key, int signId, String time, String json) throws Exception {
        // key id 1 is decoder table index 0, whose native key index is (0 << 8) | 0xE2
        byte[] aes = NativeUtils.getJpgAesKey(0xE2);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, 0, 32, "AES"), new IvParameterSpec(aes, 32, 16));
        byte[] payload = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 0x10, 0x20, (byte) 0xFF, (byte) 0xD9});
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("_"));
        zip.write("1".getBytes(StandardCharsets.US_ASCII));
        zip.closeEntry();
        zip.putNextEntry(new ZipEntry("$"));
        zip.write(payload);
        zip.closeEntry();
        zip.finish();
        for (int i = 0; i < 14; i += 2) {
            out.write(Integer.parseInt(time.substring(i, i + 2), 16));
        }
        byte[] signed = out.toByteArray();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(signed);
        out.write(signature.sign());
        out.write(signId);
        return out.toByteArray();
    }
}
