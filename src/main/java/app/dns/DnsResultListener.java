package app.dns;

/**
 * Receives what one DGA lookup yields. Empty fields and a negative port mean "keep the configured
 * proxy's value".
 */
public interface DnsResultListener {
    void onResult(String key, String host, String ini, String cert, int port, String hhst);

    void onError(String key, String msg);

    default void onFinish() {
    }
}
