package co.mellevel.lib.net;

/**
 * The API refused the user's credentials (HTTP 461, or 401/403 on signed calls). Unchecked: it is
 * thrown through calls that do not declare it and caught by the server-list and reward code.
 */
public class AuthorizeException extends RuntimeException {
    public AuthorizeException(String message) {
        super(message);
    }
}
