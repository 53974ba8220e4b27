/*
 * Returns the stored decoder when one is set, otherwise a new ConfigDecoder with its own
 * KeyDecryptor.
 */
package app.dnsconfig;

public abstract class DecoderHolder {
    private static ConfigDecoder decoder;

    public static ConfigDecoder getDecoder() {
        if (decoder != null) return decoder;
        KeyDecryptor keyDecryptor = new KeyDecryptor();
        return new ConfigDecoder(keyDecryptor);
    }
}
