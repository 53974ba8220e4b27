// Stand-in for the Vungle (Liftoff Monetize) SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.vungle.ads;

public class VungleError extends Exception {
    private final int code;

    public VungleError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public String getDescription() {
        return getMessage();
    }
}
