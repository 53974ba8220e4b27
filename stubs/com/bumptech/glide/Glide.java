// Stand-in for Glide (com.github.bumptech.glide:glide, whose runtime needs AAR-only androidx
// libraries): loads an image URL over HTTP into an ImageView, or into Glide's disk cache folder
// ("image_manager_disk_cache", keyed by the URL's SHA-256) when preloading.
package com.bumptech.glide;

import android.content.Context;

public final class Glide {
    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager(context.getApplicationContext());
    }
}
