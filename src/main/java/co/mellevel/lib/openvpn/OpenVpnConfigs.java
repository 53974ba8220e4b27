package co.mellevel.lib.openvpn;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import app.vpn.EncryptedFileUtils;
import app.vpn.VpnHelper;

/**
 * OpenVPN client config templates and the command line: a template downloaded by
 * ConfigUpdateTask into ovConfig/, else the default one; the connect code fills in remote,
 * cipher and management lines.
 */
public final class OpenVpnConfigs {
    private static final String DEFAULT_TEMPLATE = "client\r\n"
            + "dev tun\r\n"
            + "proto udp\r\n"
            + "remote 127.0.0.1 1194 udp\r\n"
            + "nobind\r\n"
            + "persist-key\r\n"
            + "persist-tun\r\n"
            + "connect-retry-max 5\r\n"
            + "auth-user-pass\r\n"
            + "cipher AES-128-CBC\r\n"
            + "verb 3\r\n";

    private OpenVpnConfigs() {
    }

    public static String getDefault() {
        return DEFAULT_TEMPLATE;
    }

    public static String load(Context context, String templateId) {
        if (!TextUtils.isEmpty(templateId)) {
            String path = VpnHelper.getFilePath(context, "ovConfig" + File.separator + templateId);
            if (new File(path).exists()) {
                try {
                    String config = EncryptedFileUtils.decryptFileToString(path, "UTF-8", NativeUtils.getLocalCipherKey(context));
                    if (!TextUtils.isEmpty(config)) {
                        return config;
                    }
                } catch (Exception ignored) {
                    // an unreadable download falls back to the default
                }
            }
        }
        return DEFAULT_TEMPLATE;
    }

    /** The openvpn command line: the executable in the native library dir reading its config from stdin. */
    public static String[] buildArgv(Context context) {
        String libDir = context.getApplicationInfo().nativeLibraryDir;
        return new String[]{new File(libDir, "libopenvpn.so").getAbsolutePath(), "--config", "stdin"};
    }
}
