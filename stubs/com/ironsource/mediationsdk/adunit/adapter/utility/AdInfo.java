// Stand-in for the IronSource mediation SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    private final String adNetwork;
    private final String instanceId;

    public AdInfo(String adNetwork, String instanceId) {
        this.adNetwork = adNetwork;
        this.instanceId = instanceId;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
