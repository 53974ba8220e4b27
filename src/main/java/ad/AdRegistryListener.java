package ad;

/**
 * 广告注册监听器。
 */
public interface AdRegistryListener {
    /**
     * 广告注册事件回调。
     * @param ad 广告。
     */
    public void onAdRegistered(BaseAd ad);

    /**
     * 广告反注册事件回调。
     * @param ad 广告。
     */
    public void onAdUnregistered(BaseAd ad);

    /**
     * 广告更新事件回调。
     * @param ad 广告。
     */
    public void onAdUpdated(BaseAd ad);
}
