// Stand-in for the Chartboost SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
}
