/*
 * Starts the ironSource mediation SDK once, for interstitials, and fans its completion out to
 * every caller. Unlike the other agents, it tracks completion with its own volatile initialized
 * flag rather than asking the SDK, and it needs an Activity. A caller's listener is answered at
 * once after completion, or queued in a shared list before it. The first caller registers the Bigo
 * extra hosts, sets consent and privacy metadata and the advertiser id as user id, then calls
 * IronSource.init. Its completion sets the flags and drains the queue.
 */
package ads.agent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.app.Activity;

import app.util.Logger;


import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.sdk.InitializationListener;

import java.util.ArrayList;
import java.util.List;

public class IronSourceAgent {

    private final static String TAG = "ISMediationSdkAgent";
    private static boolean enabled;
    private static final List<InitializationListener> listeners = new ArrayList<>();
    private static volatile boolean initialized = false;
    private static volatile boolean initializing = false;

    static {
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource");
            enabled = true;
            Logger.info(TAG, "ironSource is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "ironSource is not enable! " + e.getMessage());
        }
    }

    public abstract static class InstanceHolder {
        public static IronSourceAgent instance = new IronSourceAgent();
    }

    public static IronSourceAgent getInstance() {
        return InstanceHolder.instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private IronSourceAgent() {
    }

    public void initialize(Activity activity, final InitializationListener initializationListener) {
        // A null listener skips this path and reaches the start check below, which does nothing
        // once initialized is set.
        if (initialized && initializationListener != null) {
            initializationListener.onInitializationComplete();
            return;
        }

        if (initializationListener != null) {
            synchronized (listeners) {
                // The completion callback sets initialized before taking this lock to drain. So a
                // listener is either seen as done here or queued before the drain, and is never
                // left waiting.
                if (initialized) {
                    initializationListener.onInitializationComplete();
                    return;
                }
                if (!listeners.contains(initializationListener)) {
                    listeners.add(initializationListener);
                }
            }
        }

        // Only a caller that finds neither flag set starts the SDK; later callers wait in the
        // queue.
        if (!initializing && !initialized) {
            initializing = true;
            Logger.debug(TAG, "init SDK...");

            // add hosts
            BigoAgent.addExtraHosts();

            // Consent and the three metadata values are set before IronSource.init so they apply
            // when it starts.
            IronSource.setConsent(true);
            IronSource.setMetaData("is_deviceid_optout", "true");
            IronSource.setMetaData("is_child_directed", "true");
            IronSource.setMetaData("do_not_sell", "true");

            String appKey = activity.getString(R.string.ironsource_app_key);
            // The SDK's advertiser id for this activity is used as the user id.
            IronSource.setUserId(IronSource.getAdvertiserId(activity));
            IronSource.init(activity, appKey, new InitializationListener() {
                @Override
                public void onInitializationComplete() {
                    // initialized is set before the queue is drained, as the re-check above
                    // requires. The interstitial readiness value only feeds the debug log.
                    initializing = false;
                    initialized = true;
                    boolean isInterstitialAvailable = IronSource.isInterstitialReady();
                    Logger.debug(TAG, "onInitializationComplete: " + isInterstitialAvailable);

                    InitializationListener[] tempListeners = null;
                    synchronized (listeners) {
                        if (listeners.size() > 0) {
                            tempListeners = new InitializationListener[listeners.size()];
                            listeners.toArray(tempListeners);
                            listeners.clear();
                        }
                    }

                    // Listeners run outside the lock. No null check is needed, because only
                    // non-null listeners are ever queued.
                    if (tempListeners != null) {
                        for (InitializationListener listener : tempListeners) {
                            listener.onInitializationComplete();
                        }
                    }
                }
            }, IronSource.AD_UNIT.INTERSTITIAL);
        }
    }
}
