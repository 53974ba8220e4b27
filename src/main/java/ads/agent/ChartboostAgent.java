/*
 * Starts the Chartboost SDK once for the process and fans its single start result out to every
 * caller. A caller's StartCallback is called at once if the SDK has already started, or queued in
 * a shared list otherwise. The first caller that finds no start in flight records consent, reads
 * the app id and signature from resources and starts the SDK with a ChartboostStartCallback, which
 * hands the result to drainCallbacks. A failed start clears the in-flight flag so the next
 * initialize() starts again; after success the flag stays set.
 */
package ads.agent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;
import android.util.Log;

import app.util.Logger;


import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.LoggingLevel;
import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.privacy.model.CCPA;
import com.chartboost.sdk.privacy.model.GDPR;

import java.util.ArrayList;
import java.util.List;

public class ChartboostAgent {
    private static boolean enabled;
    private static final List<StartCallback> callbacks = new ArrayList<>();
    private static volatile boolean initializing = false;
    private final static String TAG = "ChartboostAgent";

    static {
        try {
            Class.forName("com.chartboost.sdk.Chartboost");
            enabled = true;
            Logger.info(TAG, "Chartboost is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "Chartboost is not enable! " + e.getMessage());
        }
    }


    public abstract static class InstanceHolder {
        public static ChartboostAgent instance = new ChartboostAgent();
    }

    public static ChartboostAgent getInstance() {
        return ChartboostAgent.InstanceHolder.instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Copies and clears the queue under the lock, then calls each callback outside it with the
     * same error, which is null on success. Only a failure resets initializing; after success,
     * later calls are answered by isSdkStarted().
     */
    static void drainCallbacks(com.chartboost.sdk.events.StartError error) {
        if (error != null) {
            initializing = false;
        }
        StartCallback[] queued;
        synchronized (callbacks) {
            queued = callbacks.toArray(new StartCallback[0]);
            callbacks.clear();
        }
        for (StartCallback callback : queued) {
            callback.onStartCompleted(error);
        }
    }

    private ChartboostAgent() {
    }

    public void initialize(Context context, final StartCallback startCallback) {
        // SDK integration logging is raised only when the app logger accepts debug output.
        if (Logger.isLoggable(Log.DEBUG)) {
            Chartboost.setLoggingLevel(LoggingLevel.INTEGRATION);
        }

        // With a null callback on an already started SDK, nothing happens.
        if (Chartboost.isSdkStarted()) {
            if (startCallback != null) {
                startCallback.onStartCompleted(null);
                return;
            }
        } else {
            if (startCallback != null) {
                synchronized (callbacks) {
                    // Re-checked under the lock so a callback arriving just as the start completes
                    // is answered directly instead of queued.
                    if (Chartboost.isSdkStarted()) {
                        startCallback.onStartCompleted(null);
                        return;
                    } else {
                        // An equal callback is not queued twice, so it hears the result once per
                        // start even if it is passed repeatedly.
                        if (!callbacks.contains(startCallback)) {
                            callbacks.add(startCallback);
                        }
                    }
                }
            }

            // initializing is reset when a start fails, so a later call starts the SDK again.
            if (!initializing && !Chartboost.isSdkStarted()) {
                initializing = true;
                Logger.debug(TAG, "init SDK...");
                Chartboost.addDataUseConsent(context, new GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL));
                Chartboost.addDataUseConsent(context, new CCPA(CCPA.CCPA_CONSENT.OPT_IN_SALE));

                String appId = context.getString(R.string.chartboost_app_id);
                String appSignature = context.getString(R.string.chartboost_signature);
                // The SDK receives the application context, not the caller's context, and reports
                // back through ChartboostStartCallback.
                Chartboost.startWithAppId(context.getApplicationContext(),
                        appId, appSignature, new ChartboostStartCallback());
            }
        }
    }
}
