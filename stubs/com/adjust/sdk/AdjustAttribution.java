// Stand-in for the Adjust SDK's AdjustAttribution (com.adjust.sdk:adjust-android).
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;

    @Override
    public String toString() {
        return "net:" + network + " cam:" + campaign + " adg:" + adgroup + " cre:" + creative;
    }
}
