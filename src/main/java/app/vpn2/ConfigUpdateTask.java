/*
 * Fetches a named VPN configuration from the online API, stores it encrypted on local storage and
 * reports how long the attempt took. run pulls the content through MainApiDelegate, passes
 * non-empty content to saveConfig, then logs a vpn_config_update_task event whose time attribute
 * comes from toDurationBucket.
 */
package app.vpn2;

import app.api2.MainApiDelegate;
import app.vpn.EncryptedFileUtils;
import app.vpn.VpnHelper;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.Prioritized;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Background task to update VPN connection configs
 */
public class ConfigUpdateTask implements Runnable, Prioritized {
    private final Context context;
    private final String type;
    private final String configName;
    /**
     * Set at the start of run and cleared at its end; it is static, so it is shared by every
     * instance of the task.
     */
    private static volatile boolean running;

    public ConfigUpdateTask(Context context, String type, String configName) {
        this.context = context;
        this.type = type;
        this.configName = configName;
    }

    /**
     * Picks the subfolder from the type, deletes any existing file at folder/typeName, then writes
     * the encrypted content with the device's local cipher key. The type match ignores case, so
     * "IPSEC" maps to ipsecConfig, and an unrecognised type returns false before any file is
     * touched.
     */
    public static boolean saveConfig(Context context, String type, String updatedConfig, String typeName) {

        String folder = "";
        if ("ipsec".equalsIgnoreCase(type)) {
            folder = "ipsecConfig";
        } else if ("ov".equalsIgnoreCase(type)) {
            folder = "ovConfig";
        }

        if (TextUtils.isEmpty(folder)) {
            return false;
        }

        String filename = folder + File.separator + typeName;
        String filePath = VpnHelper.getFilePath(context, filename);
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            EncryptedFileUtils.writeEncryptedString(filePath, updatedConfig, "UTF-8", NativeUtils.getLocalCipherKey(context));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public int getPriority() {
        return Priority.LOW.ordinal();
    }

    @Override
    public void run() {
        running = true;
        long duration = System.currentTimeMillis();
        String configContent = MainApiDelegate.getOnlineConfig(context, configName);
        if (!TextUtils.isEmpty(configContent)) {
            saveConfig(context, type, configContent, configName);
        }

        Map<String, String> attr = new HashMap<>();
        attr.put("time", toDurationBucket(System.currentTimeMillis() - duration));
        // Success reflects only whether the fetch returned content, not whether saveConfig wrote
        // it.
        attr.put("success", "" + (!TextUtils.isEmpty(configContent)));

        StatAgent.onEvent(context, "vpn_config_update_task", attr);
        running = false;
    }

    /**
     * Rounds a millisecond duration up to a label in seconds: 3500 yields "4", 12000 yields "15",
     * anything from 20000 up yields "30", and negative values yield "2".
     */
    public static String toDurationBucket(long duration) {
        if (duration < 2000) {
            return "2";
        }

        if (duration < 4000) {
            return "4";
        }

        if (duration < 6000) {
            return "6";
        }

        if (duration < 8000) {
            return "8";
        }

        if (duration < 10000) {
            return "10";
        }

        if (duration < 15000) {
            return "15";
        }

        if (duration < 20000) {
            return "20";
        }

        return "30";
    }
}
