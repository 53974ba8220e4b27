// Stand-in for Google Mobile Ads (play-services-ads, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdManagerAdView extends AdView {
    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... sizes) {
    }
}
