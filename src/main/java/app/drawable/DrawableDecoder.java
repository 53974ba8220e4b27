/*
 * Decodes a Drawable source into a Glide resource by wrapping it as it is. The requested size and
 * options are ignored, and every source is accepted.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

import decode.DecodeOptions;
import decode.SourceDecoder;

public class DrawableDecoder implements SourceDecoder {
    @Override
    public Resource decode(Object source, int width, int height, DecodeOptions options) {
        // The cast is unchecked, so a source that is not a Drawable throws ClassCastException.
        return decodeDrawable((Drawable) source, width, height, options);
    }

    @Override
    public boolean handles(Object source, DecodeOptions options) {
        return handlesDrawable((Drawable) source, options);
    }

    public Resource decodeDrawable(Drawable drawable, int width, int height, DecodeOptions options) {
        // A null drawable yields a null resource instead of an exception.
        return DrawableResourceImpl.create(drawable);
    }

    public boolean handlesDrawable(Drawable source, DecodeOptions options) {
        return true;
    }
}
