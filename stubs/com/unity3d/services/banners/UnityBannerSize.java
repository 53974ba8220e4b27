// Stand-in for the Unity Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.unity3d.services.banners;

public class UnityBannerSize {
    public UnityBannerSize(int width, int height) {
    }
}
