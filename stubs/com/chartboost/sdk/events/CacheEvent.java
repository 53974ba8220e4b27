// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.events;

public class CacheEvent extends AdEvent {
    public CacheEvent(String location) {
        super(location);
    }
}
