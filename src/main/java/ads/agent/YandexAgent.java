/*
 * Starts the Yandex mobile ads SDK once for the process and delivers its completion to every
 * caller. Detection touches MobileAds.INSTANCE at class load. Calls made while the SDK is missing
 * return at once. Otherwise a listener is answered immediately after completion or queued before
 * it. The first caller sets user consent and calls MobileAds.initialize, whose callback marks
 * completion and drains the queue.
 */
package ads.agent;

import android.content.Context;

import app.util.Logger;

import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import java.util.ArrayList;

public abstract class YandexAgent {
    private final static String TAG = "YandexAgent";
    private static boolean enabled;
    private static final ArrayList<InitializationListener> listeners = new ArrayList<>();
    private static volatile boolean initializing = false;
    private static volatile boolean initialized = false;

    static {
        try {
            if (false) throw new ClassNotFoundException();
            //noinspection unused
            MobileAds mobileAds = MobileAds.INSTANCE;
            enabled = true;

            Logger.info(TAG, "yandex is enable! ");
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            enabled = false;
            Logger.warn(TAG, "yandex is not enable! " + e.getMessage());
        }
    }

    public static void initialize(Context context, final InitializationListener initializationListener) {
        // When the SDK is missing, the listener is never called.
        if (!isEnabled()) {
            Logger.warn(TAG, "yandex is not enable! ");
            return;
        }

        // After completion every call returns here, calling a non-null listener at once.
        if (initialized) {
            if (initializationListener != null) {
                initializationListener.onInitializationCompleted();
            }
            return;
        }

        if (initializationListener != null) {
            synchronized (listeners) {
                // Re-checked under the lock that the completion callback holds while it sets
                // initialized, so a listener is either answered here or queued before the drain.
                if (initialized) {
                    initializationListener.onInitializationCompleted();
                    return;
                } else {
                    if (!listeners.contains(initializationListener)) {
                        listeners.add(initializationListener);
                    }
                }
            }
        }

        // Only the caller that finds neither flag set starts the SDK; others wait in the queue.
        if (!initializing && !initialized) {
            initializing = true;
            Logger.debug(TAG, "init Yandex SDK...");
            MobileAds.setUserConsent(true);
            MobileAds.initialize(context, () -> {
                // The listeners are copied and cleared while the lock is held, then called outside
                // it, so a listener that calls initialize() again cannot deadlock.
                InitializationListener[] tempListeners = null;
                synchronized (listeners) {
                    // Both flags change together under the lock, so no caller inside the lock sees
                    // a half-finished state.
                    initialized = true;
                    initializing = false;
                    if (listeners.size() > 0) {
                        tempListeners = new InitializationListener[listeners.size()];
                        listeners.toArray(tempListeners);
                        listeners.clear();
                    }
                }
                if (tempListeners != null) {
                    for (InitializationListener listener : tempListeners) {
                        listener.onInitializationCompleted();
                    }
                }
            });
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
