/*
 * Carries the outcome of PackageVerifier.buildResult to ConfigDecoder: on failure only error is
 * set, and on success the flag, time, key id and encrypted payload are set.
 */
package app.dnsconfig;

public class DecodeResult {
    private boolean success = false;
    /**
     * Stays unknown after a success, because buildResult sets error only on failure, so callers
     * must check isSuccess.
     */
    private String error = "unknown";
    private int keyId = 0;
    private long timestamp;
    private byte[] payload;

    public DecodeResult() {

    }

    public byte[] getPayload() {
        return payload;
    }

    public String getError() {
        return error;
    }

    public int getKeyId() {
        return keyId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
