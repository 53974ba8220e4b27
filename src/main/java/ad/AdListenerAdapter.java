package ad;

/**
 * {@link AdListener2} 的空实现适配器。
 */
public abstract class AdListenerAdapter implements AdListener2 {
    @Override
    public void onAdLoaded() {
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdImpression() {
    }

    @Override
    public void onAdClicked() {
    }

    @Override
    public void onAdDismissed() {
    }

    @Override
    public void onAdFailed(BaseAd adInfo, String error) {
    }

    @Override
    public void onAutoLoad(BaseAd adInfo) {
    }

    @Override
    public void onError() {
    }

    /**
     * A load error with the SDK's code and message; it is reported as {@link #onError()}.
     */
    @Override
    public void onError(int code, String message) {
        onError();
    }

    @Override
    public void onLeftApplication() {
    }
}
