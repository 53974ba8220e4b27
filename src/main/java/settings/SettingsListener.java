package settings;

/**
 * The one settings callback: ConfigStore holds it, and Logger, RemoteConfigManager,
 * NetworkTypeMonitor, BlockTestManager and the multi-tool settings report changes to it.
 */
public interface SettingsListener {
    void onLogAllowChanged(boolean isLogAllowed);

    void onNetworkTypeChanged(String newNetworkType);

    void onHttpsProxyInfoChanged(String httpsProxyInfo);

    void onRemoteFetchedTimeChanged(long timestamp);

    void onDebugConfigChanged(boolean isEnabled);

    void onProxyBlockChanged(boolean isBlocked);

    void onCountryChanged(String isoCountry);
}
