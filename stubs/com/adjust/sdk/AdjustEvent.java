// Stand-in for the Adjust SDK's AdjustEvent (com.adjust.sdk:adjust-android).
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
    }

    public void addPartnerParameter(String key, String value) {
    }
}
