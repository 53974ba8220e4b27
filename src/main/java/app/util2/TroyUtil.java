/*
 * Works out whether the certificate in the APK's signature block has a SHA-256 fingerprint that is
 * missing from the string resource StringIds.rsa; isTroy returns true when it is missing. App
 * types outside isTurboLiteOrAbove are skipped with false. checkTroyFromApk scans the APK for
 * entries ending in ".RSA" and passes each one to checkCertificate, which hashes the certificate,
 * compares it with the resource, caches the answer in troyCache and sends a "troy" stat event on a
 * mismatch.
 */
package app.util2;

import android.content.Context;
import android.text.TextUtils;

import app.network.StringIds;
import app.util.Logger;

import co.mellevel.lib.stat.StatAgent;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class TroyUtil {

    /**
     * Empty means no answer yet; checkCertificate sets it to "true" or "false" only after
     * computing a fingerprint. If no fingerprint is ever produced it stays empty, and each isTroy
     * call scans the APK again.
     */
    private static String troyCache = "";

    /**
     * The mask yields a value from 0 to 240 even for a negative byte, and dividing by 16 moves the
     * high nibble down. Example: 0xA7 gives hi 160, so 160/16 = 10 is 'A', and lo 7 is '7',
     * producing "A7".
     */
    private static void appendHexByte(byte b, StringBuffer sb) {
        char[] map = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int hi = 0xF0 & b;
        int lo = 0x0F & b;
        sb.append(map[hi / 16]).append(map[lo]);
    }

    public static boolean isTroy(Context context) {
        if (!AppTypeUtil.isTurboLiteOrAbove(context)) {
            Logger.debug("TAG_KT", "Unsupported APP type, Troy checking SKIP...");
            return false;
        }
        if (!TextUtils.isEmpty(troyCache)) {
            Logger.debug("TAG_KT", "Cached: isTroy-->" + troyCache);
            return Boolean.parseBoolean(troyCache);
        }
        return checkTroyFromApk(context);
    }

    // 校验签名证书的 SHA-256 是否包含在 rsa 资源中，不包含则返回 true
    private static boolean checkCertificate(Context context, InputStream src) {
        String rsa = "";
        StringBuilder errorParam = new StringBuilder();
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            // A signature block can contain several certificates. rsa ends up as the fingerprint
            // of the last X509 one, while errorParam joins "issuer#subject" for all of them with
            // no separator between certificates.
            Collection<? extends Certificate> certificateList = certificateFactory.generateCertificates(src);
            if (certificateList.isEmpty()) {
                Logger.debug("TAG_KT", "isUnmatched: CERT EMPTY");
                return false;
            }
            for (Certificate certificate : certificateList.toArray(new Certificate[0])) {
                if (certificate instanceof X509Certificate) {
                    errorParam.append(((X509Certificate) certificate).getIssuerDN()).append("#").append(((X509Certificate) certificate).getSubjectDN());
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] publicKey = md.digest(certificate.getEncoded());
                    rsa = TroyUtil.toHex(publicKey);
                }
            }
        } catch (Exception ex) {
            // A fingerprint computed before the exception is still compared below.
            Logger.error("TAG_KT", "isUnmatched: exception>>" + ex.getMessage());
        }
        if (TextUtils.isEmpty(rsa)) {
            return false;
        }
        Logger.debug("TAG_KT", "isUnmatched: rsa>>" + rsa);
        // A substring check, so the resource can hold several 64-character uppercase hex
        // fingerprints.
        boolean matchResult = context.getString(StringIds.rsa).contains(rsa);
        boolean result = !matchResult;
        troyCache = String.valueOf(result);
        if (!matchResult) {
            StatAgent.onEvent(context, "troy", "info", errorParam.toString());
        }
        return result;
    }

    private static String toHex(byte[] buf) {
        StringBuffer sb = new StringBuffer();
        for (byte b : buf) {
            appendHexByte(b, sb);
        }
        return sb.toString();
    }

    // 遍历 APK 中的 .RSA 签名文件并校验
    private static boolean checkTroyFromApk(Context context) {
        boolean result = false;
        try {
            String sourceDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
            try (ZipFile zipFile = new ZipFile(sourceDir)) {
                Enumeration<? extends ZipEntry> e = zipFile.entries();
                while (e.hasMoreElements()) {
                    ZipEntry zipEntry = e.nextElement();
                    // The suffix match is case-sensitive and ignores ".EC" and ".DSA" blocks, so
                    // an APK with no ".RSA" entry yields false. When there are several entries,
                    // the result from the last one is returned.
                    if (zipEntry.getName().endsWith(".RSA")) {
                        File toDir = new File(sourceDir, zipEntry.getName());
                        if (toDir.getParentFile() == null || !toDir.getParentFile().exists()) {
                            toDir.mkdirs();
                        }
                        Logger.debug("TAG_KT", "\n.RSA path=" + toDir.getAbsolutePath());
                        result = TroyUtil.checkCertificate(context, zipFile.getInputStream(zipEntry));
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("TAG_KT", "troyCheck: exception>>" + ex.getMessage());
        }
        Logger.debug("TAG_KT", "troyCheck: isTroy-->" + result);
        return result;
    }
}
