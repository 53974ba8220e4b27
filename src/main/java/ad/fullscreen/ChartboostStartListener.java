/*
 * Forwards the Chartboost start result to its owning ChartboostFullAd, whose onChartboostStarted
 * either caches an ad or reports the failure.
 */
package ad.fullscreen;

import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;

public final class ChartboostStartListener implements StartCallback {
    public final ChartboostFullAd owner;

    public ChartboostStartListener(ChartboostFullAd owner) {
        this.owner = owner;
    }

    @Override
    public void onStartCompleted(StartError startError) {
        owner.onChartboostStarted(startError);
    }
}
