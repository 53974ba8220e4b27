package co.mellevel.lib.account.oauth.core;

/**
 * An account (OAuth) call failed: code is the server's error code (e.g. 10204 device limit), or
 * 0 for a network error and 1 for unreadable data.
 */
public class OauthException extends Exception {
    private final int code;

    public OauthException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
