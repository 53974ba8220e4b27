/*
 * Starts the Vungle SDK once for many callers. Each call either answers at once when VungleAds
 * reports initialization, or queues its listener until the single in-flight init finishes. An
 * anonymous listener passed to VungleAds.init relays success or error to the queued listeners and
 * empties the queue. The volatile initStarted flag blocks a second concurrent start and is cleared
 * on either outcome. Class presence is probed once at class load.
 */
package ads.agent;

import android.content.Context;
import android.text.TextUtils;

import app.ads.AdClickHandler;
import app.util.Logger;

import com.vungle.ads.InitializationListener;
import com.vungle.ads.VungleAds;
import com.vungle.ads.VungleError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VungleAgent {

    private static final List pendingListeners;
    private static volatile boolean initStarted;

    private static boolean vungleInstalled;

    static {
        try {
            Class.forName("com.vungle.ads.VungleAds");
            vungleInstalled = true;
            Logger.info("VungleAgent", "Vungle is enable! ");
        } catch (ClassNotFoundException e) {
            vungleInstalled = false;
            Logger.warn("VungleAgent", "Vungle is not enable! " + e.getMessage());
        }

        pendingListeners = new ArrayList();
        initStarted = false;
    }

    private VungleAgent() {

    }

    public static VungleAgent getInstance() {
        return SingletonHolder.instance;
    }

    public static boolean isInstalled() {
        return vungleInstalled;
    }

    /**
     * A null listener is never queued, but the call may still start the SDK.
     */
    public void init(Context context, InitializationListener initializationListener) {
        Logger.info("VungleAgent", "initVungle: ");
        if (VungleAds.isInitialized()) {
            if (initializationListener != null) {
                initializationListener.onSuccess();
            }
            return;
        }

        if (initializationListener != null) {
            synchronized (pendingListeners) {
                // Rechecked under the lock because the success relay drains the queue under the
                // same lock, and a listener added after that drain would never be called.
                if (VungleAds.isInitialized()) {
                    initializationListener.onSuccess();
                    return;
                }

                // Duplicates by equals are skipped, so the same listener is notified once.
                if (!pendingListeners.contains(initializationListener)) {
                    pendingListeners.add(initializationListener);
                }
            }
        }

        if (!initStarted && !VungleAds.isInitialized()) {
            initStarted = true;
            String appId = AdClickHandler.getStringByName(context, "vungle_app_id");
            // TextUtils.isEmpty treats null as empty, so a missing app id is passed on as an empty
            // string rather than null.
            VungleAds.init(context, (TextUtils.isEmpty(appId) ? "" : appId), new InitializationListener() {
                @Override
                public void onSuccess() {
                    initStarted = false;
                    Logger.debug("VungleAgent", "onSuccess: ");
                    synchronized (pendingListeners) {
                        if (!pendingListeners.isEmpty()) {
                            // Success callbacks run while the lock is held, and the queue is
                            // cleared only after all of them return.
                            Iterator iterator = pendingListeners.iterator();
                            while (iterator.hasNext()) {
                                InitializationListener listener = (InitializationListener) iterator.next();
                                listener.onSuccess();
                            }
                            pendingListeners.clear();
                        }
                    }
                }

                @Override
                public void onError(VungleError vungleError) {
                    initStarted = false;
                    Logger.error("VungleAgent", "onError: %s, message: %s", vungleError.getCode(), vungleError.getErrorMessage());
                    synchronized (pendingListeners) {
                        if (!pendingListeners.isEmpty()) {
                            // On error the queue is copied and emptied before callbacks run. A
                            // listener that retries by calling init is then queued for the new
                            // attempt, which starts because initStarted was already reset.
                            Iterator iterator = new ArrayList(pendingListeners).iterator();
                            pendingListeners.clear();
                            while (iterator.hasNext()) {
                                InitializationListener listener = (InitializationListener) iterator.next();
                                listener.onError(vungleError);
                            }
                        }
                    }
                }

            });
        }
    }

    public abstract static class SingletonHolder {
        public static VungleAgent instance = new VungleAgent();
    }
}
