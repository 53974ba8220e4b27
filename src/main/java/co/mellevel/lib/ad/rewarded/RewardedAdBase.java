package co.mellevel.lib.ad.rewarded;

import ad.BaseAd;
import app.ixvebex.IxveBex;
import app.vpn2.RewardedSignTask;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.executor.PriorityExecutor;

/**
 * Rewarded ads identify themselves by their source.
 */
public abstract class RewardedAdBase extends BaseAd {

    @Override
    public String getAdId() {
        // adSource is inherited from BaseAd and may be null if never set there.
        return adSource;
    }

    /**
     * The user watched the ad to its reward: claims the rewarded-video minutes from the server
     * (RewardedSignTask keeps the claim pending and retries it when that fails).
     */
    protected void onRewardEarned() {
        int minutes = IxveBex.getRewardedMinutes(context);
        PriorityExecutor.getInstance().execute(new RewardedSignTask(context, Priority.HIGH, minutes, null));
    }
}
