// Stand-in for the TaurusX SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.taurusx.tax.api;

public interface OnTaurusXInterstitialListener {
    void onInterstitialLoaded();

    void onInterstitialFailed(int code, String message);

    void onInterstitialOpened();

    void onInterstitialClosed();

    void onInterstitialClicked();
}
