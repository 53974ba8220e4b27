// Stand-in for the Unity Ads SDK (an AAR) (not on Maven Central): only the members this app calls.
package com.unity3d.services.ads.adunit;

import android.app.Activity;

public class AdUnitActivity extends Activity {
}
