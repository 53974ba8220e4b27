// Stand-in for the Bigo Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package sg.bigo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import sg.bigo.ads.api.AdConfig;

public final class BigoAdSdk {
    /** Read by the app as a presence probe. */
    public static int h = 1;
    private static volatile boolean initialized;
    private static Context appContext;

    private BigoAdSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Initialises on the main thread when the config has an app id, then calls the listener. */
    public static void initialize(Context context, AdConfig config, InitListener listener) {
        appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config == null || TextUtils.isEmpty(config.getAppId())) {
                return;
            }
            initialized = true;
            if (listener != null) listener.onInitialized();
        });
    }

    /** The context given at initialisation (banner views are made with it). */
    public static Context getContext() {
        return appContext;
    }

    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
    }

    public static void addExtraHost(String country, String host) {
    }

    public interface InitListener {
        void onInitialized();
    }
}
