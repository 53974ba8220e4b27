package app.dnsconfig;

/**
 * Supplies the fallback key source used when the built-in signature keys fail.
 */
abstract class KeyProviders {
    // No extra key provider is configured.
    static ExtraKeyProvider provider() {
        // Returning null makes the extra-key verification path always fail.
        return null;
    }
}
