package ads.agent;

import com.inmobi.sdk.SdkInitializationListener;

/**
 * Ignores the outcome, including errors, so the InMobiAgent listener list is not drained by this
 * class.
 */
public final class InMobiInitListener implements SdkInitializationListener {

    @Override
    public void onInitializationComplete(Error error) {
    }
}
