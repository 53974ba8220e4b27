package ad;

/**
 * {@link AdListener2} 的空实现适配器。
 */
public abstract class AdListenerAdapter implements AdListener2 {
    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdFailed(BaseAd adInfo, String error) {
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAutoLoad(BaseAd adInfo) {
    }

    @Override
    public void onAdOpened() {
    }

    @Override
    public void onError() {
    }

    @Override
    public void onLeftApplication() {
    }
}
