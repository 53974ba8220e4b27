package co.mellevel.lib.net;

/**
 * The API answered 422 (request refused, e.g. activation); the message is the error body.
 * Unchecked, like AuthorizeException.
 */
public class Http422Exception extends RuntimeException {
    public Http422Exception(String message) {
        super(message);
    }
}
