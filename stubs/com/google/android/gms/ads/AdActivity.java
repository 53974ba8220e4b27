// Stand-in for Google Mobile Ads (play-services-ads, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.gms.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
