/*
 * Manages per-host WireGuard peer configuration files, stored encrypted as host.conf in the app's
 * files directory. refreshConfigs fetches a configuration on a background executor for each server
 * whose last successful fetch is over 30 minutes old, then saves it and records a timestamp.
 * cleanupStaleConfigs passes the hosts whose files no longer match a listed WireGuard server to
 * VpnSettings. readConfig, saveConfig and getPublicKey all find files through getConfigPath and
 * use the same locally derived cipher key, so a file written by saveConfig can be read back by
 * readConfig.
 */
package co.mellevel.lib.wireguard;

import app.util.JsonUtil;

import app.vpn.EncryptedFileUtils;
import app.vpn.VpnSettings;

import app.executor.TaskExecutor;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.util.Logger;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.model.PeerConfig;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.openvpn.NativeUtils;
import co.mellevel.lib.stat.StatAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.api3.PushTokenStore;

public abstract class WireGuardConfigs {

    public static void cleanupStaleConfigs(Context context, List<VpnServer> servers) {
        String currentProtocol = VpnAgent.getInstance(context).getCurrentProtocol();
        // Nothing is marked stale unless WireGuard is the current protocol.
        if (!TextUtils.equals(currentProtocol, "wg")) {
            return;
        }

        List<String> serverHosts = new ArrayList<>();
        for (VpnServer server : servers) {
            if (TextUtils.equals(server.protocol, "wg")) {
                serverHosts.add(server.host);
            }
        }

        Set<String> staledHostSet = new HashSet<>();
        // fileList names the files in the same directory that getConfigPath uses, so every saved
        // config shows up here.
        String[] fileArray = context.fileList();
        for (String fileName : fileArray) {
            if (fileName.endsWith(".conf")) {
                // strip the ".conf" suffix to get the host
                String host = fileName.substring(0, fileName.length() - 5);
                // For example, a file named a.b.conf yields host a.b, which is marked stale unless
                // a WireGuard server has that host.
                if (!serverHosts.contains(host)) {
                    staledHostSet.add(host);
                }
            }
        }


        if (!staledHostSet.isEmpty()) {
            // Stale hosts are only recorded here; this method deletes no file.
            VpnSettings.setWgDelHosts(context, staledHostSet);
        }
    }

    public static void refreshConfigs(final Context context, List<VpnServer> servers) {
        if (servers == null || servers.isEmpty()) {
            return;
        }

        for (final VpnServer server : servers) {
            long timestamp = VpnSettings.getWgConfTimestamp(context, server.host);
            // 1,800,000 ms is 30 minutes, so a host fetched within the last 30 minutes is skipped.
            if (System.currentTimeMillis() - timestamp < 1800000L) {
                continue;
            }

            // Each due host gets its own background task, so the method returns before any fetch
            // completes.
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String response = PushTokenStore.getWireguardConf(context, server.host);
                    if (isResponseOk(response)) {
                        saveConfig(context, server.host, response);
                        // The timestamp is written only after a response passes isResponseOk.
                        // saveConfig swallows IO errors, so the timestamp is set even if writing
                        // failed. A failed fetch leaves the old timestamp, so the next call
                        // retries that host.
                        VpnSettings.setWgConfTimestamp(context, server.host);
                    } else {
                        Map<String, String> attrs = new HashMap<>();
                        attrs.put("host", server.host);
                        StatAgent.onEvent(context, "wg_conf_fail", attrs);
                    }
                }
            });
        }
    }

    public static String getConfigPath(Context context, String host) {
        // Builds filesDir/host.conf, the same suffix that cleanupStaleConfigs strips.
        return String.format(Locale.getDefault(), "%s%s%s.conf", context.getFilesDir().getAbsolutePath(), File.separator, host);
    }

    public static String getPublicKey(Context context, String host) {
        String config = readConfig(context, host);
        PeerConfig peerConfig = JsonUtil.fromJson(config, PeerConfig.class);
        // Returns an empty string when the file is missing or unreadable, or when its JSON has no
        // peerconf.
        if (peerConfig != null && peerConfig.peerconf != null) {
            return peerConfig.peerconf.PublicKey;
        }
        return "";
    }

    private static boolean isResponseOk(String response) {
        PeerConfig peerConfig = JsonUtil.fromJson(response, PeerConfig.class);
        // A response counts as valid only if it parses and its errno is 0.
        return peerConfig != null && peerConfig.errno == 0;
    }

    public static String readConfig(Context context, String host) {
        String text = null;
        try {
            String path = getConfigPath(context, host);
            text = EncryptedFileUtils.decryptFileToString(path, "UTF-8", NativeUtils.getLocalCipherKey(context));
        } catch (IOException e) {
            Logger.error("WireGuard", Log.getStackTraceString(e));
        }
        // Null when reading or decrypting throws.
        return text;
    }

    public static void saveConfig(Context context, String host, String config) {
        try {
            String path = getConfigPath(context, host);
            EncryptedFileUtils.encryptStringToFile(path, config, "UTF-8", NativeUtils.getLocalCipherKey(context));
        } catch (IOException e) {
            Logger.error("WireGuard", Log.getStackTraceString(e));
        }
    }
}
