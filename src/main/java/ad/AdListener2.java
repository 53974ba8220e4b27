package ad;

/**
 * 广告生命周期监听器。
 */
public interface AdListener2 {
    /**
     * Implementers must handle every callback; extend AdListenerAdapter to override only some.
     */
    public void onAdClicked();
    public void onAdClosed();
    public void onAdFailed(BaseAd adInfo, String error);
    public void onAdShown();
    public void onAutoLoad(BaseAd adInfo);
    public void onAdOpened();
    public void onError();
    public void onLeftApplication();
}
