// Stand-in for AppGallery Connect Remote Configuration (com.huawei.agconnect:agconnect-remoteconfig,
// AAR only). Defaults come from an XML resource; the app ships one defaults file for both remote
// config backends, in the <defaultsMap><entry><key/><value/></entry></defaultsMap> form. fetch reads a
// JSON object {"entries":{key:value}} from the URL in the system property "agconnect.remoteconfig.url"
// (a file or a loopback server); with no URL set it fails, as it does with no connection. Fetched
// values take effect only once apply() is given them, as in the real library; applied values are
// kept in the app's files, and a new instance (a new process) starts with them.
package com.huawei.agconnect.remoteconfig;

import android.content.Context;

import com.huawei.agconnect.AGConnectInstance;
import com.huawei.hmf.tasks.CompletableTask;
import com.huawei.hmf.tasks.Task;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.RemoteTemplate;

public class AGConnectConfig {
    public static final String URL_PROPERTY = "agconnect.remoteconfig.url";
    private static final String APPLIED_FILE = "agconnect_remote_config_applied.json";
    private static AGConnectConfig instance;
    private final AGConnectInstance owner;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> applied = new HashMap<>();

    private AGConnectConfig(AGConnectInstance owner) {
        this.owner = owner;
        JSONObject kept = owner == null ? null : RemoteTemplate.kept(owner.getContext(), APPLIED_FILE);
        if (kept != null) {
            applied.putAll(RemoteTemplate.entries(kept));
        }
    }

    /** The instance of the current AGConnect instance; a new one starts with the kept values. */
    public static synchronized AGConnectConfig getInstance() {
        AGConnectInstance agc = AGConnectInstance.getInstance();
        if (instance == null || instance.owner != agc) {
            instance = new AGConnectConfig(agc);
        }
        return instance;
    }

    public void applyDefault(int resId) {
        if (owner == null) {
            return;
        }
        Context appContext = owner.getContext();
        Map<String, String> map;
        try {
            map = RemoteTemplate.parseDefaults(appContext, resId);
        } catch (Exception e) {
            return;
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(map);
        }
    }

    public Task<ConfigValues> fetch(long intervalSeconds) {
        CompletableTask<ConfigValues> task = new CompletableTask<>();
        new Thread(() -> {
            try {
                String url = System.getProperty(URL_PROPERTY);
                if (url == null || url.isEmpty()) {
                    throw new Exception("The remote configuration service is not reachable");
                }
                task.complete(new ConfigValues(RemoteTemplate.fetchEntries(url)), null);
            } catch (Exception e) {
                task.complete(null, e);
            }
        }, "agc-remoteconfig").start();
        return task;
    }

    public synchronized void apply(ConfigValues values) {
        if (values != null) {
            applied.clear();
            applied.putAll(values.values);
            if (owner != null) {
                RemoteTemplate.keep(owner.getContext(), APPLIED_FILE, applied, System.currentTimeMillis());
            }
        }
    }

    public synchronized String getValueAsString(String key) {
        String value = applied.containsKey(key) ? applied.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    public Boolean getValueAsBoolean(String key) {
        return Boolean.parseBoolean(getValueAsString(key).trim());
    }
}
