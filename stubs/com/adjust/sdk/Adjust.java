// Stand-in for the Adjust SDK's entry point (com.adjust.sdk:adjust-android). The attribution
// server is the JSON document {"adid":"…","attribution":{"network":…,"campaign":…,"adgroup":…,
// "creative":…}} at the URL in the system property "adjust.server.url" (a file or a loopback
// server). With no URL set nothing arrives, as with no connection: no attribution, no adid.
// Tracked events are only written to the device log.
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import standin.RemoteTemplate;

public final class Adjust {
    public static final String URL_PROPERTY = "adjust.server.url";
    private static volatile AdjustConfig config;
    private static String adid;
    private static final List<OnAdidReadListener> adidListeners = new ArrayList<>();

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        if (adjustConfig == null) {
            return;
        }
        config = adjustConfig;
        Log.i("Adjust", "SDK started, environment " + adjustConfig.environment);
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            return;
        }
        new Thread(() -> {
            try {
                JSONObject response = new JSONObject(RemoteTemplate.read(url));
                JSONObject json = response.optJSONObject("attribution");
                Handler main = new Handler(Looper.getMainLooper());
                if (json != null && adjustConfig.onAttributionChangedListener != null) {
                    AdjustAttribution attribution = new AdjustAttribution();
                    attribution.network = json.optString("network", null);
                    attribution.campaign = json.optString("campaign", null);
                    attribution.adgroup = json.optString("adgroup", null);
                    attribution.creative = json.optString("creative", null);
                    main.post(() -> adjustConfig.onAttributionChangedListener.onAttributionChanged(attribution));
                }
                String id = response.optString("adid", null);
                if (id != null) {
                    List<OnAdidReadListener> waiting;
                    synchronized (adidListeners) {
                        adid = id;
                        waiting = new ArrayList<>(adidListeners);
                        adidListeners.clear();
                    }
                    for (OnAdidReadListener listener : waiting) {
                        main.post(() -> listener.onAdidRead(id));
                    }
                }
            } catch (Exception e) {
                Log.w("Adjust", "attribution request failed: " + e.getMessage());
            }
        }, "adjust").start();
    }

    /** The listener is called once the server has given an adid. */
    public static void getAdid(OnAdidReadListener listener) {
        String id;
        synchronized (adidListeners) {
            id = adid;
            if (id == null) {
                adidListeners.add(listener);
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdidRead(id));
    }

    public static void trackEvent(AdjustEvent event) {
        if (config == null || event == null) {
            return;
        }
        Log.i("Adjust", "trackEvent: " + event.eventToken);
    }

}
