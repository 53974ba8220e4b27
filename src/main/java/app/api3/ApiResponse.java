package app.api3;

/**
 * Status, reason and body text of one ApiClient call.
 */
public class ApiResponse {
    public final int code;
    public final String message;
    public final String body;

    public ApiResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }
}
