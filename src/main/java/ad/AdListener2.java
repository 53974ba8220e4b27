package ad;

/**
 * 广告生命周期监听器。
 */
public interface AdListener2 {
    /**
     * Implementers must handle every callback; extend AdListenerAdapter to override only some.
     * Each adapter sends the matching SDK event: loaded, shown (opened), impression, clicked,
     * dismissed (closed), left application, load error, show failure.
     */
    public void onAdLoaded();
    public void onAdShown();
    public void onAdImpression();
    public void onAdClicked();
    public void onAdDismissed();
    public void onAdFailed(BaseAd adInfo, String error);
    public void onAutoLoad(BaseAd adInfo);
    public void onError();
    public void onError(int code, String message);
    public void onLeftApplication();
}
