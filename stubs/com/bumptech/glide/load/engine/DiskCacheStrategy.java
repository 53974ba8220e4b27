// Stand-in for Glide's DiskCacheStrategy; see com.bumptech.glide.Glide.
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {
    public static final DiskCacheStrategy DATA = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
