/*
 * Fetch outcome keyed by URL; responseCode is -1 when no HTTP status applies.
 */
package app.fetch;

public interface FetchCallback {
    void onSuccess(String url, byte[] resp);

    void onError(String url, int responseCode);
}
