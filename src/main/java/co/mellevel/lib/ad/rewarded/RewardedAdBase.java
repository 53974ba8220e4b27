package co.mellevel.lib.ad.rewarded;

import ad.BaseAd;

/**
 * Rewarded ads identify themselves by their source.
 */
public abstract class RewardedAdBase extends BaseAd {

    @Override
    public String getAdId() {
        // adSource is inherited from BaseAd and may be null if never set there.
        return adSource;
    }
}
