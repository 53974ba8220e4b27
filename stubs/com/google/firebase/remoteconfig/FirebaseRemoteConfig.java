// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, AAR only). Defaults come
// from an XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>); fetchAndActivate
// reads the template, a JSON object {"entries":{key:value}}, from the URL in the system property
// "firebase.remoteconfig.url" (a file or a loopback server). With no URL set the fetch fails, as it
// does with no connection. Fetched values are kept for the process.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {
    public static final String URL_PROPERTY = "firebase.remoteconfig.url";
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
    }

    /** The instance of the default app; a new default app gets a new, empty one. */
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
            Map<String, String> parsed = parseDefaults(context, resourceId);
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
                JSONObject template = new JSONObject(read(url));
                JSONObject entries = template.optJSONObject("entries");
                Map<String, String> fetched = new HashMap<>();
                if (entries != null) {
                    Iterator<String> keys = entries.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        fetched.put(key, entries.optString(key));
                    }
                }
                synchronized (this) {
                    active.clear();
                    active.putAll(fetched);
                }
                fetchTimeMillis = System.currentTimeMillis();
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

    static Map<String, String> parseDefaults(Context context, int resourceId) throws Exception {
        Map<String, String> map = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        map.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } finally {
            parser.close();
        }
        return map;
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
