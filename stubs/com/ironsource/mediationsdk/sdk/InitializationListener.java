// Stand-in for the IronSource mediation SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
