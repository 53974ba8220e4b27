// Stand-in for the Vungle (Liftoff Monetize) SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.vungle.ads;

public interface BannerAdListener extends BaseAdListener {
}
