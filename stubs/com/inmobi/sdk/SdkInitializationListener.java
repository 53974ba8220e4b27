// Stand-in for the InMobi SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
