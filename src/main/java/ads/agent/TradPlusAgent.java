/*
 * Wraps TradPlus SDK start-up in a lazily created singleton, so many callers can ask for
 * initialization while the SDK is started once. Callers' listeners wait in a shared queue, and one
 * SDK-level listener empties that queue when start-up succeeds or fails, relaying the outcome to
 * each waiting listener. The volatile initStarted flag marks a start in progress. Test tools are
 * shown after the start only when DEBUG logging is on.
 */
package ads.agent;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.app.Activity;
import android.util.Log;

import app.util.Logger;

import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.meditaiton.utils.ImportSDKUtil;

import java.util.ArrayList;
import java.util.List;

public class TradPlusAgent {
    private static boolean tradPlusInstalled;

    /**
     * Listeners waiting for the outcome of the current start; every access is synchronized on this
     * list.
     */
    private static final List<TradPlusSdk.TradPlusInitListener> pendingListeners;
    private static volatile boolean initStarted;

    static {
        try {
            Class.forName("com.tradplus.ads.open.interstitial.TPInterstitial");
            tradPlusInstalled = true;
            Logger.info("TAG_TradPlusSdkAgent", "tradPlus is enable! ");
        } catch (ClassNotFoundException e) {
            tradPlusInstalled = false;
            Logger.warn("TAG_TradPlusSdkAgent", "tradPlus is not enable! " + e.getMessage());
        }

        pendingListeners = new ArrayList<>();
        initStarted = false;
    }

    private TradPlusAgent() {

    }


    public static TradPlusAgent getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Does nothing unless DEBUG logging is enabled, ImportSDKUtil can be loaded and the activity
     * is non-null; it then shows the test tools with the same app key used for the SDK start.
     */
    private void enableTestTools(Activity activity) {
        if (!Logger.isLoggable(Log.DEBUG)) {
            Logger.debug("TAG_TradPlusSdkAgent", "Test mode not enabled");
            return;
        }
        boolean isExist;
        try {
            Class.forName("com.tradplus.meditaiton.utils.ImportSDKUtil");
            isExist = true;
            Logger.info("TAG_TradPlusSdkAgent", "ImportSDKUtil can be found");
        } catch (ClassNotFoundException e) {
            isExist = false;
            Logger.warn("TAG_TradPlusSdkAgent", "ImportSDKUtil is NOT enable! " + e.getMessage());
        }
        if (!isExist || activity == null) {
            return;
        }
        ImportSDKUtil.getInstance().showTestTools(activity, activity.getString(R.string.tradplus_app_key));
        Logger.debug("TAG_TradPlusSdkAgent", "showTestTools");
    }

    public static boolean isInstalled() {
        return tradPlusInstalled;
    }

    /**
     * An already-initialized SDK answers the listener at once. Otherwise a non-null listener is
     * queued, while a null listener is not queued and the start still proceeds.
     */
    public void init(final Activity activity, TradPlusSdk.TradPlusInitListener listener){
        if (TradPlusSdk.getIsInit()) {
            if (listener != null) listener.onInitSuccess();
            return;
        }

        if (listener != null) {
            synchronized (pendingListeners) {
                // Rechecked under the lock because the relay drains the queue under this same
                // lock, and a listener added after that drain would never be called.
                if (TradPlusSdk.getIsInit()) {
                    listener.onInitSuccess();
                    return;
                }

                if (!pendingListeners.contains(listener)) {
                    pendingListeners.add(listener);
                }
            }
        }

        // initStarted is cleared when a start fails, so a later call starts the SDK again.
        if (!initStarted && !TradPlusSdk.getIsInit()) {
            initStarted = true;
            Logger.debug("TAG_TradPlusSdkAgent", "init SDK...");
            String appKey = activity.getString(R.string.tradplus_app_key);
            TradPlusSdk.setTradPlusInitListener(new TradPlusSdk.TradPlusInitListener() {
                @Override
                public void onInitSuccess() {
                    // initStarted stays true after success, so later calls are answered through
                    // getIsInit instead.
                    for (TradPlusSdk.TradPlusInitListener queued : drainPending()) {
                        queued.onInitSuccess();
                    }
                }

                @Override
                public void onInitFailed(int errorCode, String msg) {
                    initStarted = false;
                    for (TradPlusSdk.TradPlusInitListener queued : drainPending()) {
                        queued.onInitFailed(errorCode, msg);
                    }
                }
            });
            TradPlusSdk.initSdk(activity, appKey);
            enableTestTools(activity);
        }
    }

    /**
     * Copies and clears the queue under the lock, then returns the copy. Callbacks therefore run
     * outside the lock, and each queued listener is notified once per drain.
     */
    private TradPlusSdk.TradPlusInitListener[] drainPending() {
        synchronized (pendingListeners) {
            TradPlusSdk.TradPlusInitListener[] queued = pendingListeners.toArray(new TradPlusSdk.TradPlusInitListener[0]);
            pendingListeners.clear();
            return queued;
        }
    }

    /**
     * The holder class is initialized on first use, so the instance is created lazily and only
     * once under the JVM's class-initialization rules.
     */
    public abstract static class SingletonHolder {
        public static TradPlusAgent instance = new TradPlusAgent();
    }
}
