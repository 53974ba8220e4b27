/*
 * Holds one Drawable for Glide. get hands out a drawable from its constant state, and initialize
 * prepares bitmap-backed drawables for drawing before use.
 */
package app.drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;

import frame.FrameDrawable;
import util.Preconditions;

public abstract class WrappedDrawableResource implements Resource, Initializable {
    protected final Drawable drawable;

    public WrappedDrawableResource(Drawable drawable) {
        this.drawable = (Drawable) Preconditions.checkNotNull(drawable);
    }

    @Override
    public final Drawable get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // With a constant state, each call returns a new instance sharing that state, so callers
        // can change bounds or alpha independently. Without one, every caller receives the same
        // instance.
        return constantState == null ? drawable : constantState.newDrawable();
    }

    @Override
    public void initialize() {
        Drawable source = drawable;
        // Drawables that are neither BitmapDrawable nor FrameDrawable are left untouched.
        if (source instanceof BitmapDrawable) {
            ((BitmapDrawable) source).getBitmap().prepareToDraw();
        } else if (source instanceof FrameDrawable) {
            ((FrameDrawable) source).getFrameBitmap().prepareToDraw();
        }
    }
}
