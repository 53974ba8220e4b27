/*
 * Routes a drawable resource by its runtime type. A bitmap drawable has its bitmap wrapped as a
 * bitmap resource and sent to the bitmap transcoder. A frame drawable goes unchanged to the gif
 * transcoder. Any other drawable type yields null.
 */
package app.transcode;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import app.frame.FrameDrawable;
import app.load.Options;
import app.pool.BitmapPool;

public final class DrawableTranscoder implements ResourceTranscoder {

    private final BitmapPool bitmapPool;
    private final ResourceTranscoder bitmapTranscoder;
    private final ResourceTranscoder gifTranscoder;

    public DrawableTranscoder(
            BitmapPool bitmapPool,
            ResourceTranscoder bitmapTranscoder,
            ResourceTranscoder gifTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }

    @Override
    public Resource transcode(Resource resource, Options options) {
        Drawable drawable = (Drawable) resource.get();
        Resource result = null;
        if (drawable instanceof BitmapDrawable) {
            // A new resource wraps the drawable's bitmap together with the pool. The original
            // drawable resource is not recycled here.
            Resource bitmapForDrawable = BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool);
            result = bitmapTranscoder.transcode(bitmapForDrawable, options);
        } else if (drawable instanceof FrameDrawable) {
            // passThrough returns its argument, so the gif transcoder receives the original
            // drawable resource itself.
            result = gifTranscoder.transcode(passThrough(resource), options);
        }
        return result;
    }

    private static Resource passThrough(Resource resource) {
        return resource;
    }
}
