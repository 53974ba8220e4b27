// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.privacy.model;

public class GDPR extends DataUseConsent {
    public GDPR(GDPR_CONSENT consent) {
    }

    public enum GDPR_CONSENT { NON_BEHAVIORAL, BEHAVIORAL }
}
