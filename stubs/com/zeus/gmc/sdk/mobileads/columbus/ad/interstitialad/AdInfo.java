// Stand-in for the Xiaomi Columbus (zeus) ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.zeus.gmc.sdk.mobileads.columbus.ad.interstitialad;

public class AdInfo {
}
