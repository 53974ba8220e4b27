/*
 * Starts the Maticoo SDK once for the process and passes its success or failure to every caller. A
 * caller's InitCallback is answered at once if the SDK reports itself initialized, or queued in a
 * shared list otherwise. The first caller that finds no start in flight reads the app key from
 * resources and calls MaticooAds.init with SDK logging off. Both outcomes go through
 * drainListeners, which clears the in-flight flag, so a failed start is retried by the next
 * initialize().
 */
package ads.agent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.app.Activity;

import app.util.Logger;


import com.maticoo.sdk.InitConfiguration;
import com.maticoo.sdk.core.InitCallback;
import com.maticoo.sdk.core.MaticooAds;

import java.util.ArrayList;
import java.util.List;

public class MaticooAgent {

    private final static String TAG = "MaticooAgent";
    private static boolean enabled;
    private static final List<InitCallback> listeners = new ArrayList<>();
    private static volatile boolean initializing = false;

    static {
        try {
            Class.forName("com.maticoo.sdk.core.MaticooAds");
            enabled = true;
            Logger.info(TAG, "Maticoo is enable! ");
        } catch (ClassNotFoundException e) {
            enabled = false;
            Logger.warn(TAG, "Maticoo is not enable! " + e.getMessage());
        }
    }

    public abstract static class InstanceHolder {
        public static MaticooAgent instance = new MaticooAgent();
    }

    public static MaticooAgent getInstance() {
        return InstanceHolder.instance;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private MaticooAgent() {
    }

    /**
     * Ends a start and hands back the queued callbacks. initializing is cleared under the lock, so
     * a caller that queues after the drain sees the initialised SDK, or starts it again after a
     * failure.
     */
    private static InitCallback[] drainListeners() {
        synchronized (listeners) {
            initializing = false;
            InitCallback[] queued = listeners.toArray(new InitCallback[0]);
            listeners.clear();
            return queued;
        }
    }

    public void initialize(Activity activity, final InitCallback callback) {
        // With a null callback on an initialized SDK, nothing happens.
        if (MaticooAds.isInit()) {
            if (callback != null) {
                callback.onSuccess();
                return;
            }
        } else {
            if (callback != null) {
                synchronized (listeners) {
                    // Re-checked under the lock so a callback arriving as the start finishes gets
                    // onSuccess directly instead of being queued.
                    if (MaticooAds.isInit()) {
                        callback.onSuccess();
                        return;
                    } else {
                        // An equal callback is queued only once per start.
                        if (!listeners.contains(callback)) {
                            listeners.add(callback);
                        }
                    }
                }
            }

            // A null callback still triggers a start when none is running; it just gets no result.
            if (!initializing && !MaticooAds.isInit()) {
                initializing = true;
                Logger.debug(TAG, "init SDK...");
                String appKey = activity.getString(R.string.maticoo_app_key);
                MaticooAds.init(activity, new InitConfiguration.Builder()
                                .appKey(appKey)
                                .logEnable(false).build(),
                        new InitCallback() {
                            @Override
                            public void onSuccess() {
                                // Each queued callback gets onSuccess outside the lock, since
                                // drainListeners returned a copy.
                                for (InitCallback listener : drainListeners()) {
                                    listener.onSuccess();
                                }
                            }

                            @Override
                            public void onFailed(int code, String error) {
                                // Every queued callback receives the SDK's failure code and
                                // message unchanged. Because initializing is already cleared, the
                                // next initialize() starts the SDK again.
                                for (InitCallback listener : drainListeners()) {
                                    listener.onFailed(code, error);
                                }
                            }
                        });
            }
        }
    }
}
