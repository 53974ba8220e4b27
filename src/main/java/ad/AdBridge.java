package ad;

/**
 * Holds only a static hook, and bindListener currently registers nothing.
 */
public abstract class AdBridge {
    /**
     * 空实现，不做任何处理。
     * @param listener 广告注册监听器。
     * @param ad 广告。
     */
    public static void bindListener(AdRegistryListener listener, BaseAd ad) {
    }
}
