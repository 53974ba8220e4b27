// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.events;

public class StartError {
    private final Code code;

    public StartError(Code code) {
        this.code = code;
    }

    public enum Code { UNKNOWN, INVALID_CREDENTIALS, NETWORK_FAILURE }

    @Override
    public String toString() {
        return "StartError: " + code;
    }
}
