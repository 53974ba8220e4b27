/*
 * Starts the InMobi SDK once for the process and passes its single outcome to every caller. A
 * caller's listener is answered at once if the SDK reports itself initialized, or queued in a
 * shared list otherwise. The first caller that finds no init in flight builds the consent JSON,
 * reads the app id and calls InMobiSdk.init with an InMobiInitListener, which routes the outcome
 * to drainListeners. A failure clears the in-flight flag so a later call retries; success leaves
 * it set.
 */
package ads.agent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.content.Context;

import app.util.Logger;


import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.SdkInitializationListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiAgent {
    private static boolean enabled;
    private static final List<SdkInitializationListener> listeners = new ArrayList<>();
    private static volatile boolean initializing = false;
    private final static String TAG = "InMobiAgent";

    static {
        try {
            Class.forName("com.inmobi.sdk.InMobiSdk");
            enabled = true;
            Logger.info(TAG, "InMobi is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "InMobi is not enable! " + e.getMessage());
        }
    }


    public abstract static class InstanceHolder {
        public static InMobiAgent instance = new InMobiAgent();
    }

    public static InMobiAgent getInstance() {
        return InMobiAgent.InstanceHolder.instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Copies and clears the queue under the lock, then calls every listener outside it with the
     * same Error, which is null on success. Only a non-null error resets initializing.
     */
    static void drainListeners(Error error) {
        if (error != null) {
            initializing = false;
        }
        SdkInitializationListener[] queued;
        synchronized (listeners) {
            queued = listeners.toArray(new SdkInitializationListener[0]);
            listeners.clear();
        }
        for (SdkInitializationListener listener : queued) {
            listener.onInitializationComplete(error);
        }
    }

    private InMobiAgent() {

    }

    public void initialize(Context context, final SdkInitializationListener initListener) {
        // With a null listener on an initialized SDK, nothing happens.
        if (InMobiSdk.isSDKInitialized()) {
            if (initListener != null) {
                initListener.onInitializationComplete(null);
                return;
            }
        } else {
            if (initListener != null) {
                synchronized (listeners) {
                    // Re-checked under the lock so a listener arriving just as init completes is
                    // answered directly rather than queued.
                    if (InMobiSdk.isSDKInitialized()) {
                        initListener.onInitializationComplete(null);
                        return;
                    } else {
                        // An equal listener is queued only once per init.
                        if (!listeners.contains(initListener)) {
                            listeners.add(initListener);
                        }
                    }
                }
            }

            // initializing is reset when an init fails, so a later call can start another
            // one.
            if (!initializing && !InMobiSdk.isSDKInitialized()) {
                initializing = true;
                Logger.debug(TAG, "init SDK...");

                // The consent object marks GDPR consent as available and GDPR as applying. If put
                // throws, the trace is only printed and init goes ahead with whatever was stored.
                JSONObject consentObject = new JSONObject();
                try {
                    consentObject.put("gdpr_consent_available", true);
                    consentObject.put("gdpr", "1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String appId = context.getString(R.string.inmobi_app_id);
                InMobiSdk.init(context, appId, consentObject, new InMobiInitListener());
            }
        }
    }
}
