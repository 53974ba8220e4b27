/*
 * Wraps Unity Ads start-up in a lazily created singleton. Callers pass listeners that wait in a
 * shared list until one SDK initialization finishes; then the shared initListener reports success
 * or failure to the queued listeners and empties the list. Availability of the SDK is probed once
 * when the class loads. The volatile initStarted flag stops concurrent calls from starting a
 * second initialization, and either outcome clears it, so a failed start can be retried.
 */
package ads.agent;

import android.content.Context;

import app.ads.AdClickHandler;
import app.util.ListUtils;
import app.util.Logger;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnityAgent {
    private static boolean unityInstalled;

    private static final List pendingListeners;
    private static volatile boolean initStarted;

    static {
        // The unreachable throw lets the catch name the checked ClassNotFoundException. The real
        // probe is touching UnityAds.INSTANCE, which raises NoClassDefFoundError when the SDK
        // class is missing.
        try {
            //noinspection ConstantConditions
            if (false)
                throw new ClassNotFoundException();
            @SuppressWarnings("unused")
            UnityAds unityAds = UnityAds.INSTANCE;
            unityInstalled = true;
            Logger.info("UnityAgent", "unity is enable! ");
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            unityInstalled = false;
            Logger.warn("UnityAgent", "unity is not enable! " + e.getMessage());
        }

        pendingListeners = new ArrayList();
        initStarted = false;
    }

    private UnityAgent() {

    }

    private final IUnityAdsInitializationListener initListener = new IUnityAdsInitializationListener() {
        public void onInitializationComplete() {
            initStarted = false;
            Logger.debug("UnityAgent", "onInitializationComplete: ");
            synchronized (pendingListeners) {
                ListUtils.removeNulls(pendingListeners);
                if (!ListUtils.isEmpty(pendingListeners)) {
                    // Success callbacks run while the lock is held, iterating the live list, and
                    // the list is cleared only after they all return.
                    Iterator iterator = pendingListeners.iterator();
                    while (iterator.hasNext()) {
                        IUnityAdsInitializationListener listener = (IUnityAdsInitializationListener) iterator.next();
                        listener.onInitializationComplete();
                    }
                    pendingListeners.clear();
                }
            }
        }

        public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String msg) {
            initStarted = false;
            Logger.error("UnityAgent", "onInitializationFailed: %s, msg: %s", unityAdsInitializationError.name(), msg);
            synchronized (pendingListeners) {
                ListUtils.removeNulls(pendingListeners);
                if (!ListUtils.isEmpty(pendingListeners)) {
                    // The queue is copied and emptied before callbacks run. A listener that calls
                    // init from onInitializationFailed finds initStarted already false, is added
                    // to the fresh queue and triggers a new attempt, rather than being wiped by
                    // the clear.
                    List listeners = new ArrayList(pendingListeners);
                    pendingListeners.clear();
                    Iterator iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        IUnityAdsInitializationListener listener = (IUnityAdsInitializationListener) iterator.next();
                        listener.onInitializationFailed(unityAdsInitializationError, msg);
                    }
                }
            }
        }
    };


    public static UnityAgent getInstance() {
        return SingletonHolder.instance;
    }

    public static boolean isInstalled() {
        return unityInstalled;
    }

    public void init(Context context, IUnityAdsInitializationListener listener) {
        Logger.debug("UnityAgent", "initUnitySDK  %s, isInitialized = %s", listener, UnityAds.isInitialized());
        if (UnityAds.isInitialized()) {
            if (listener != null) {
                listener.onInitializationComplete();
            }
            return;
        }

        if (listener != null) {
            synchronized (pendingListeners) {
                // Rechecked under the lock, since a completion drains the queue under the same
                // lock and would otherwise leave a late listener waiting forever.
                if (UnityAds.isInitialized()) {
                    listener.onInitializationComplete();
                    return;
                }

                // Duplicates by equals are skipped, so one listener gets one callback per outcome.
                if (!pendingListeners.contains(listener)) {
                    pendingListeners.add(listener);
                }
            }
        }

        if (!initStarted && !UnityAds.isInitialized()) {
            initStarted = true;
            Logger.debug("UnityAgent", "init SDK...");
            // Both consent flags are set to true and committed before UnityAds.initialize, so they
            // are already stored when the SDK starts.
            MetaData gdprMetaData = new MetaData(context);
            gdprMetaData.set("gdpr.consent", true);
            gdprMetaData.commit();

            MetaData ccpaMetaData = new MetaData(context);
            ccpaMetaData.set("privacy.consent", true);
            ccpaMetaData.commit();
            // The game id is looked up under the name unity_game_id, and the shared initListener
            // receives the outcome.
            UnityAds.initialize(context, AdClickHandler.getStringByName(context, "unity_game_id"), initListener);
        }
    }

    public abstract static class SingletonHolder {
        public static UnityAgent instance = new UnityAgent();
    }

}
