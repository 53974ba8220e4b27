// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.events;

public class ImpressionEvent extends AdEvent {
    public ImpressionEvent(String location) {
        super(location);
    }
}
