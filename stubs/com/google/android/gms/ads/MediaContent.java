// Stand-in for Google Mobile Ads (play-services-ads, an AAR) (not on Maven Central): only the members this app calls.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

public class MediaContent {
    private Drawable mainImage;

    public Drawable getMainImage() {
        return mainImage;
    }

    public void setMainImage(Drawable drawable) {
        this.mainImage = drawable;
    }
}
