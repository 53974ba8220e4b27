// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.privacy.model;

public class CCPA extends DataUseConsent {
    public CCPA(CCPA_CONSENT consent) {
    }

    public enum CCPA_CONSENT { OPT_OUT_SALE, OPT_IN_SALE }
}
