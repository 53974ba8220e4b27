/*
 * Builds the VPN's bypass data from one remote config entry: a list of IPv4 addresses, a package
 * list, an enable flag and an ACL text file on disk. getConfig parses and caches the config on
 * first use, and every other method reads through it, so a config whose version is above 1 makes
 * them all act as if no config existed. getBypassIps takes literal addresses straight from the
 * list and hands each host name to resolveHost on a background executor, which appends the
 * looked-up addresses later. updateAclFile rewrites the file only when the MD5 of its text differs
 * from the one saved after the last write.
 */
package app.vpn2;

import app.config.RemoteConfigManager;
import app.http.HttpClientFactory;
import app.util.JsonUtil;
import app.util.Logger;
import app.vpn.VpnSettings;
import app.vpn.EncryptedFileUtils;
import app.vpn.CryptoUtils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import co.mellevel.lib.model.VpnBypassConfig;
import co.mellevel.lib.stat.executor.PriorityExecutor;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BypassManager {

    private static BypassManager instance;
    /**
     * Starts as null and is filled from config and DNS results; resolveHost adds to it from
     * executor threads, so it is a copy-on-write list.
     */
    private List bypassIps = null;
    private VpnBypassConfig config;

    /**
     * Collects only addresses found by DNS lookups, alongside bypassIps; this class never clears
     * it, so looking up the same host again adds duplicates.
     */
    public final List resolvedIps = new CopyOnWriteArrayList();

    private BypassManager() {}

    /**
     * Creates the single instance on first call; the second null check under the class lock stops
     * two threads that both saw null from each creating one.
     */
    public static BypassManager getInstance() {
        if (instance == null) {
            synchronized (BypassManager.class) {
                if (instance == null) {
                    instance = new BypassManager();
                }
            }
        }
        return instance;
    }

    private void resolveHost(String host) {
        try {
            String hostName;
            if (host.startsWith("https")) {
                hostName = new URL(host).getHost();
            } else {
                hostName = host;
            }
            Logger.debug("vpn_bypass", "host = " + hostName);

            if (!TextUtils.isEmpty(hostName)) {
                // A literal IPv4 host needs no lookup and is skipped here, so it is not added to
                // either list; getBypassIps adds such entries itself.
                Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
                Matcher matcher = pattern.matcher(hostName);
                if (matcher.find()) {
                    Logger.debug("vpn_bypass", "IP host, skip..." + hostName);
                } else{
                    // The lookup goes through the shared HTTP client's resolver and blocks, which
                    // is why callers reach this method through resolveHostAsync; each returned
                    // address is added to both lists.
                    List<InetAddress> addresses = HttpClientFactory.getDefaultClient().dns().lookup(hostName);
                    for (int j = 0; j < addresses.size(); j++) {
                        InetAddress address = addresses.get(j);
                        String ip = address.getHostAddress();
                        Logger.debug("vpn_bypass", "Will add IP: " + ip);
                        bypassIps.add(ip);
                        resolvedIps.add(ip);
                    }
                    Logger.debug("vpn_bypass", "finished");
                }
            }
        } catch (Exception e) {
            // Any failure, such as a malformed URL or a failed lookup, is logged and swallowed, so
            // that host contributes no addresses.
            Logger.debug("vpn_bypass", "exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void resolveHostAsync(final String host) {
        // Queues the lookup on the shared priority executor and returns at once; the results
        // appear in bypassIps and resolvedIps some time later.
        PriorityExecutor.getInstance().execute(() -> resolveHost(host));
    }

    public List getBypassIps() {
        // The list is rebuilt whenever it is null or empty. If every entry needs DNS, the first
        // call returns an empty list that fills in as lookups finish, and a call made before any
        // lookup lands starts another round of lookups.
        if (bypassIps == null || bypassIps.isEmpty()) {
            bypassIps = new CopyOnWriteArrayList();
            VpnBypassConfig config = getConfig();
            if (config != null && config.bypass_list != null) {
                Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
                for (String item : config.bypass_list) {
                    // Entries containing a slash or ending in "$" are left out of the address
                    // list, but updateAclFile still writes them to the ACL file.
                    if (item.contains("/") || item.endsWith("$")) {
                        continue;
                    }
                    Matcher matcher = pattern.matcher(item);
                    if (matcher.find()) {
                        bypassIps.add(matcher.group());
                    } else {
                        resolveHostAsync(item);
                    }
                }
            }
        }
        return bypassIps;
    }

    /**
     * Returns null, not an empty list, when there is no usable config.
     */
    public List getBypassPackages() {
        VpnBypassConfig config = getConfig();
        if (config == null) {
            return null;
        }

        return config.bypass_packages;
    }

    public VpnBypassConfig getConfig() {
        // The remote string is parsed once and cached even when it fails the version check, so a
        // config with version 2 is kept but every call returns null; a null parse result is
        // retried on the next call.
        if (config == null) {
            String configStr = RemoteConfigManager.getInstance().getOnlineConfig("vpn_bypass_config", false);
            Logger.debug("vpn_bypass", "vpn_bypass_config : " + configStr);
            config = JsonUtil.fromJson(configStr, VpnBypassConfig.class);
        }
        if (config != null && config.version <= 1) {
            return config;
        }

        return null;
    }

    /**
     * With no usable config the answer is true; otherwise the config's enable_select flag decides.
     */
    public boolean isBypassEnabled() {
        VpnBypassConfig config = getConfig();
        if (config == null) {
            return true;
        }

        return config.enable_select;
    }

    public void updateAclFile(Context context) {
        Logger.debug("vpn_bypass", "updateAclFile");

        Context appContext = context.getApplicationContext();
        int sdkInt = Build.VERSION.SDK_INT;
        // From Android N on, the file lives in device-protected storage, which can be read before
        // the user unlocks the device; older versions use the application context's storage.
        if (sdkInt >= Build.VERSION_CODES.N) {
            appContext = context.createDeviceProtectedStorageContext();
        }

        File aclFile = new File(appContext.getNoBackupFilesDir(), "bypass-china.acl");
        VpnBypassConfig config = getConfig();
        // An absent or empty bypass list clears the saved flag and hash and removes any old file,
        // so the next non-empty list is always written because no saved hash can match it.
        if (config == null || config.bypass_list == null || config.bypass_list.isEmpty()) {
            Logger.debug("vpn_bypass", "config bypass empty");
            VpnSettings.setHasAclFile(context, 0);
            VpnSettings.setAclContentMd5(appContext, "");

            try {
                if (aclFile.exists()) {
                    aclFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        //将配置文件格式化
        StringBuilder builder = new StringBuilder();
        builder.append("[proxy_all]").append("\n\n").append("[bypass_list]");
        for (String item : config.bypass_list) {
            builder.append("\n").append(item);
        }
        builder.append("\n\n").append("[proxy_list]");

        String content = builder.toString();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // The MD5 of the full text is compared with the hash saved after the last write; equal
        // hashes leave the file as it is.
        String currentMd5 = CryptoUtils.md5Hex(content);
        if (TextUtils.equals(currentMd5, VpnSettings.getAclContentMd5(appContext))) {
            Logger.debug("vpn_bypass", "acl rule same as the current file ");
            return;
        }

        try {
            Logger.debug("vpn_bypass", "acl file writeFile, path is " + aclFile.getAbsolutePath());
            // The new hash is saved before the write, and the has-ACL flag is set to 1 only after
            // the write returns without throwing.
            VpnSettings.setAclContentMd5(appContext, currentMd5);
            EncryptedFileUtils.writePlainString(aclFile.getAbsolutePath(), content, "UTF-8");
            VpnSettings.setHasAclFile(context, 1);
            Logger.debug("vpn_bypass", "acl file writeFile suc ");
        } catch (Exception e) {
            Logger.debug("vpn_bypass", "acl file writeFile error ");
            e.printStackTrace();
        }
    }
}
