// Stand-in for Glide's EmptySignature: the signature of a request that has none, so it adds
// nothing to a cache key. See com.bumptech.glide.Glide.
package com.bumptech.glide.signature;

import java.security.MessageDigest;

public final class EmptySignature {
    private static final EmptySignature INSTANCE = new EmptySignature();

    private EmptySignature() {
    }

    public static EmptySignature obtain() {
        return INSTANCE;
    }

    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }
}
