package co.mellevel.lib.net;

import java.io.IOException;

/**
 * A request body could not be encrypted or signed, so it was never sent.
 */
public class EncryptionException extends IOException {
    public EncryptionException(String message) {
        super(message);
    }
}
