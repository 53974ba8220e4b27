package ads.agent;

import com.inmobi.sdk.SdkInitializationListener;

/**
 * Hands the SDK's init outcome to every listener InMobiAgent queued meanwhile.
 */
public final class InMobiInitListener implements SdkInitializationListener {

    @Override
    public void onInitializationComplete(Error error) {
        InMobiAgent.drainListeners(error);
    }
}
