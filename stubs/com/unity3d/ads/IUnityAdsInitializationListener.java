// Stand-in for the Unity Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
