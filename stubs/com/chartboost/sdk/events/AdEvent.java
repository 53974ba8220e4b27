// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.events;

/** Common body of the event markers: the location they are about. */
public abstract class AdEvent {
    private final String location;

    protected AdEvent(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + location + ")";
    }
}
