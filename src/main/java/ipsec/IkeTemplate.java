package ipsec;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.vpn.EncryptedFileUtils;
import app.vpn.VpnHelper;
import co.mellevel.lib.openvpn.NativeUtils;

/**
 * The IKE server certificate: the template downloaded by ConfigUpdateTask into ipsecConfig/,
 * else the certificate built into the assets.
 */
public final class IkeTemplate {
    public static final String BUILTIN = "builtin";
    private static volatile String usedTemplateId = "";

    private IkeTemplate() {
    }

    public static X509Certificate loadCertificate(Context context, String templateId) {
        String key = NativeUtils.getLocalCipherKey(context);
        String pem = null;
        String used = BUILTIN;
        if (!TextUtils.isEmpty(templateId)) {
            String path = VpnHelper.getFilePath(context, "ipsecConfig" + File.separator + templateId);
            if (new File(path).exists()) {
                try {
                    pem = EncryptedFileUtils.decryptFileToString(path, "UTF-8", key);
                    used = templateId;
                } catch (Exception e) {
                    pem = null;
                }
            }
        }
        if (TextUtils.isEmpty(pem)) {
            pem = EncryptedFileUtils.decryptAssetFile(context, "cert.pem", key);
            used = BUILTIN;
        }
        if (TextUtils.isEmpty(pem)) {
            usedTemplateId = "";
            return null;
        }
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.UTF_8)));
            usedTemplateId = used;
            return cert;
        } catch (Exception e) {
            usedTemplateId = "";
            return null;
        }
    }

    /** The key the remote id is stored under: the template id of the loaded certificate. */
    public static String getCertAlias(Context context) {
        return BUILTIN.equals(usedTemplateId) ? "" : usedTemplateId;
    }

    public static String getUsedTemplateId(Context context) {
        return usedTemplateId;
    }
}
