/*
 * Wraps a bitmap resource in a drawable resource bound to the given Resources. The drawable itself
 * is created lazily, only when the wrapper is read.
 */
package app.transcode;

import app.common.Preconditions;
import app.load.Options;

import android.content.res.Resources;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

public class BitmapToDrawableTranscoder implements ResourceTranscoder {

    private final Resources resources;

    public BitmapToDrawableTranscoder(Resources resources) {
        this.resources = (Resources) Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        return LazyBitmapDrawableResource.obtain(resources, toTranscode);
    }
}
