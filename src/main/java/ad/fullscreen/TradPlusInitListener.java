package ad.fullscreen;

import com.tradplus.ads.open.TradPlusSdk;

/**
 * Init callback for TradPlus: success starts the owner's interstitial load, failure ends it.
 */
public final class TradPlusInitListener implements TradPlusSdk.TradPlusInitListener {
    public final TradPlusFullAd owner;

    public TradPlusInitListener(TradPlusFullAd owner) {
        this.owner = owner;
    }

    @Override
    public void onInitSuccess() {
        owner.requestInterstitial();
    }

    @Override
    public void onInitFailed(int code, String message) {
        owner.onLoadFailed(code, message);
    }
}
