/*
 * Stand-in for the app's JNI key library (co.mellevel.lib.openvpn.NativeUtils), which can't be had
 * here. The keys come from the classpath setting native-keys.properties (src/test/resources), the
 * one source the app's start and the tests share; without it every key is empty. getIfconfig lists
 * this machine's IPv4 interfaces.
 */
package co.mellevel.lib.openvpn;

import android.content.Context;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class NativeUtils {
    private static Properties keys;

    private static synchronized String key(String name) {
        if (keys == null) {
            keys = new Properties();
            try (InputStream in = NativeUtils.class.getResourceAsStream("/native-keys.properties")) {
                if (in != null) {
                    keys.load(in);
                }
            } catch (Exception ignored) {
                // no setting: the keys stay empty
            }
        }
        return keys.getProperty(name, "");
    }

    public static String getLocalCipherKey(Context context) {
        return key("local_cipher_key");
    }

    public static String getApiHeaderKey(Context context) {
        return key("api_header_key");
    }

    public static String getApiCipherKey(Context context) {
        return key("api_cipher_key");
    }

    /**
     * The 48 key bytes stored for this native index, or null when the setting has none.
     */
    public static byte[] getJpgAesKey(int index) {
        String hex = key("jpg_aes_key." + index);
        if (hex.isEmpty() || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Flat triples of interface name, IPv4 address and dotted netmask.
     */
    public static String[] getIfconfig() {
        List<String> out = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        int prefix = address.getNetworkPrefixLength();
                        long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
                        out.add(nif.getName());
                        out.add(address.getAddress().getHostAddress());
                        out.add((mask >> 24) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF));
                    }
                }
            }
        } catch (Exception ignored) {
            // no interfaces readable: nothing to list
        }
        return out.toArray(new String[0]);
    }
}
