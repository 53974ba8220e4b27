/*
 * Maps a sign id to a base64 public key string, or null when there is none.
 */
package app.dnsconfig;

interface ExtraKeyProvider {
    String getKey(int keyId);
}
