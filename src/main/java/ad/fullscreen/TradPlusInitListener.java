package ad.fullscreen;

import com.tradplus.ads.open.TradPlusSdk;

/**
 * Init callback for TradPlus; success does nothing, so initialization alone starts no interstitial
 * load.
 */
public final class TradPlusInitListener implements TradPlusSdk.TradPlusInitListener {
    public final TradPlusFullAd owner;

    public TradPlusInitListener(TradPlusFullAd owner) {
        this.owner = owner;
    }

    @Override
    public void onInitSuccess() {
    }
}
