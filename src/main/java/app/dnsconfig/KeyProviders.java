package app.dnsconfig;

/**
 * Supplies the fallback key source used when the built-in signature keys fail.
 */
abstract class KeyProviders {
    /** System property holding a base64 X.509 RSA public key accepted for every sign id. */
    static final String KEY_PROPERTY = "app.serverguard.key";

    // The extra key comes from a setting; without it the extra-key verification path fails.
    static ExtraKeyProvider provider() {
        String key = System.getProperty(KEY_PROPERTY);
        if (key == null || key.isEmpty()) return null;
        return keyId -> key;
    }
}
