package ads.agent;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;

/**
 * Ignores the result, so queued ChartboostAgent callbacks are never drained by this class.
 */
public final class ChartboostStartCallback implements StartCallback {

    @Override
    public void onStartCompleted(StartError error) {
    }
}
