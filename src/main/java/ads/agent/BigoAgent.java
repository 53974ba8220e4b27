/*
 * Starts the Bigo ad SDK once per process and delivers the single completion to every caller.
 * Callers pass an InitListener. It is called at once if the SDK is already up, or queued in a
 * shared list while a start is in flight. The first caller that finds no start running reads the
 * app id, registers the extra hosts from remote config, sets consent and starts the SDK. The
 * completion callback then clears the in-flight flag and drains the queue. addExtraHosts is public
 * and is also used before another SDK starts.
 */
package ads.agent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.config.RemoteConfigManager;
import app.util.Logger;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.bigo.ads.BigoAdSdk;
import sg.bigo.ads.ConsentOptions;
import sg.bigo.ads.api.AdConfig;

public abstract class BigoAgent {

    private final static String TAG = "BigoAgent";
    private static boolean enabled;
    private static final ArrayList<BigoAdSdk.InitListener> listeners = new ArrayList<>();
    private static volatile boolean initializing = false;

    static {
        try {
            if (false) {
                throw new ClassNotFoundException();
            }
            // Reading a static field of BigoAdSdk forces that class to load. When the SDK is
            // absent this throws NoClassDefFoundError, which is caught below and clears the flag.
            int version = BigoAdSdk.h;
            enabled = true;

            Logger.info(TAG, "Bigo is enable! ");
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            enabled = false;
            Logger.warn(TAG, "Bigo is not enable! " + e.getMessage());
        }
    }

    /**
     * Returns the "bigo" array from the ad_sdk_config JSON, or null when there is no config.
     * optJSONArray also yields null when the key is missing or holds something other than an
     * array.
     */
    private static JSONArray fetchConfigHosts() {
        JSONObject adSdkConfigJson = RemoteConfigManager.getInstance().getOnlineJsonOrOffline("ad_sdk_config");
        Logger.debug(TAG, "adSdkConfigJson: " + adSdkConfigJson);
        if (adSdkConfigJson != null) {
            return adSdkConfigJson.optJSONArray("bigo");
        }
        return null;
    }

    public static void initialize(Context context, final BigoAdSdk.InitListener initListener) {
        // Fast path while a start is in flight: the listener is queued for the completion callback
        // after re-checking the flag under the lock. If the listener is already queued, or the
        // start finished meanwhile, control falls through to the checks below.
        if (initializing) {
            synchronized (listeners) {
                if (initializing && !listeners.contains(initListener)) {
                    listeners.add(initListener);
                    return;
                }
            }
        }

        // An already started SDK answers the listener at once. With a null listener nothing else
        // happens, because the else branch is skipped.
        if (BigoAdSdk.isInitialized()) {
            if (initListener != null) {
                initListener.onInitialized();
                return;
            }
        } else {
            if (initListener != null) {
                synchronized (listeners) {
                    // Re-checks under the same lock the completion callback drains under, so a
                    // listener arriving as the start finishes is called directly rather than
                    // queued.
                    if (BigoAdSdk.isInitialized()) {
                        initListener.onInitialized();
                    } else {
                        if (!listeners.contains(initListener)) {
                            listeners.add(initListener);
                        }
                    }
                }
            }

            // Only a caller that finds initializing false starts the SDK; the rest wait in the
            // queue for the completion callback.
            if (!initializing) {
                initializing = true;
                String appId = context.getString(R.string.bigo_app_id);
                // An empty app id resets initializing so a later call can retry. Listeners already
                // queued stay queued and are not called.
                if (TextUtils.isEmpty(appId)) {
                    initializing = false;
                    Logger.warn(TAG, "init Bigo SDK, bigo app id is empty!!!");
                    return;
                }

                Logger.debug(TAG, "init Bigo SDK...");
                AdConfig.Builder configBuilder = new AdConfig.Builder()
                        .setDebug(Logger.isLoggable(Log.DEBUG))
                        .setAppId(appId);

                // Runs before BigoAdSdk.initialize, so any country/host pairs from remote config
                // are registered before the SDK starts.
                addExtraHosts();

                BigoAdSdk.setUserConsent(context, ConsentOptions.GDPR, true);
                BigoAdSdk.setUserConsent(context, ConsentOptions.CCPA, true);

                // The completion callback clears initializing and copies and empties the queue
                // under the lock, then calls each non-null listener outside it. Null listeners can
                // reach the queue through the fast path above.
                BigoAdSdk.initialize(context, configBuilder.build(), () -> {
                    BigoAdSdk.InitListener[] tempListeners = null;
                    synchronized (listeners) {
                        initializing = false;

                        Logger.debug(TAG, "Bigo SDK initialized...");
                        if (listeners.size() > 0) {
                            tempListeners = new BigoAdSdk.InitListener[listeners.size()];
                            listeners.toArray(tempListeners);
                            listeners.clear();
                        }
                    }

                    if (tempListeners != null) {
                        for (BigoAdSdk.InitListener listener : tempListeners) {
                            if (listener != null) {
                                listener.onInitialized();
                            }
                        }
                    }
                });
            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Does nothing when the SDK class was not found. Each array entry that is a JSON object passes
     * its "country" and "host" strings to the SDK, and other entries are skipped. For example,
     * [{"country":"A","host":"h"}, 5] leads to one addExtraHost call.
     */
    public static void addExtraHosts() {
        if (!isEnabled()) {
            return;
        }

        JSONArray bigoHosts = fetchConfigHosts();
        if (bigoHosts != null && bigoHosts.length() > 0) {
            for (int i = 0; i < bigoHosts.length(); i++) {
                final JSONObject hostJson = bigoHosts.optJSONObject(i);
                if (hostJson != null) {
                    BigoAdSdk.addExtraHost(hostJson.optString("country"), hostJson.optString("host"));
                }
            }
        }
    }
}
