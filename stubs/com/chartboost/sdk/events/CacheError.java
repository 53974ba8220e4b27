// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.events;

public class CacheError extends AdEvent {
    public CacheError(String message) {
        super(message);
    }
}
