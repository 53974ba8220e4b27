// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.events;

public class ShowEvent extends AdEvent {
    public ShowEvent(String location) {
        super(location);
    }
}
