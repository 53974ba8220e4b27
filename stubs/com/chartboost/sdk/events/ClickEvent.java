// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.events;

public class ClickEvent extends AdEvent {
    public ClickEvent(String location) {
        super(location);
    }
}
