package ads.agent;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;

/**
 * Hands the SDK's start result to every callback ChartboostAgent queued meanwhile.
 */
public final class ChartboostStartCallback implements StartCallback {

    @Override
    public void onStartCompleted(StartError error) {
        ChartboostAgent.drainCallbacks(error);
    }
}
