package free.vpn.unblock.fast.proxy.vpn.master.pro.lite.billing;

/**
 * A billing failure: the store's response code, or 1001 (details not loaded yet) and 1002
 * (verification could not reach the server, retry) from this app, with the store's debug message.
 */
public class BillingError {
    private final int code;
    private final String message;

    public BillingError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BillingError{code=" + code + ", message='" + message + "'}";
    }
}
