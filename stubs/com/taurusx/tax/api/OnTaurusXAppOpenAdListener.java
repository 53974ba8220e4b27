// Stand-in for the TaurusX SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.taurusx.tax.api;

public interface OnTaurusXAppOpenAdListener {
    void onAppOpenAdsLoaded();

    void onAppOpenAdsOpenFailed(String message);

    void onAppOpenAdsOpened();

    void onAppOpenAdsClosed();

    void onAppOpenAdsClicked();

    void onAppOpenAdsLeftApplication();
}
