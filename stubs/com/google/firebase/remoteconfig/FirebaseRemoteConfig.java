// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, AAR only). Defaults come
// from an XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>); fetchAndActivate
// reads the template, a JSON object {"entries":{key:value}}, from the URL in the system property
// "firebase.remoteconfig.url" (a file or a loopback server). With no URL set the fetch fails, as it
// does with no connection. Activated values and their fetch time are kept in the app's files, and a
// new instance (a new process) starts with them, so reads before this start's fetch see them.
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.RemoteTemplate;

public class FirebaseRemoteConfig {
    public static final String URL_PROPERTY = "firebase.remoteconfig.url";
    /** The file in the app's files that keeps the activated values: {"entries":{…},"fetch_time":…}. */
    public static final String ACTIVATED_FILE = "firebase_remote_config_activated.json";
    private static FirebaseRemoteConfig instance;
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final FirebaseApp app;
    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private volatile long minimumFetchIntervalSeconds = 12 * 3600;
    private volatile long fetchTimeMillis = -1;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
        this.context = app.getApplicationContext();
        JSONObject kept = RemoteTemplate.kept(context, ACTIVATED_FILE);
        if (kept != null) {
            active.putAll(RemoteTemplate.entries(kept));
            fetchTimeMillis = kept.optLong("fetch_time", -1);
        }
    }

    /** The instance of the default app; a new default app gets a new one, with the kept values. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        try {
            Map<String, String> parsed = RemoteTemplate.parseDefaults(context, resourceId);
            synchronized (this) {
                defaults.clear();
                defaults.putAll(parsed);
            }
            source.setResult(null);
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        minimumFetchIntervalSeconds = settings.getMinimumFetchIntervalInSeconds();
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Result true when newly fetched values were activated, false when the cached ones stay. */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        long lastFetch = fetchTimeMillis;
        if (lastFetch > 0 && System.currentTimeMillis() - lastFetch < minimumFetchIntervalSeconds * 1000L) {
            source.setResult(false);
            return source.getTask();
        }
        executor.execute(() -> {
            try {
                String url = System.getProperty(URL_PROPERTY);
                if (url == null || url.isEmpty()) {
                    throw new FirebaseRemoteConfigException("The remote config backend is not reachable");
                }
                Map<String, String> fetched = RemoteTemplate.fetchEntries(url);
                fetchTimeMillis = System.currentTimeMillis();
                synchronized (this) {
                    active.clear();
                    active.putAll(fetched);
                    RemoteTemplate.keep(context, ACTIVATED_FILE, fetched, fetchTimeMillis);
                }
                source.setResult(true);
            } catch (Exception e) {
                source.setException(e instanceof FirebaseRemoteConfigException ? e
                        : new FirebaseRemoteConfigException("Fetch failed: " + e.getMessage()));
            }
        });
        return source.getTask();
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(fetchTimeMillis);
    }

    public synchronized String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        return FirebaseRemoteConfigValue.toBoolean(getString(key));
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            all.put(entry.getKey(), new FirebaseRemoteConfigValue(entry.getValue()));
        }
        for (Map.Entry<String, String> entry : active.entrySet()) {
            all.put(entry.getKey(), new FirebaseRemoteConfigValue(entry.getValue()));
        }
        return all;
    }

}
