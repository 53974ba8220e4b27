/*
 * Glide resource over a single Drawable. It estimates memory from the intrinsic size and needs no
 * recycling.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class DrawableResourceImpl extends WrappedDrawableResource {
    private DrawableResourceImpl(Drawable drawable) {
        super(drawable);
    }

    static Resource create(Drawable drawable) {
        // A null drawable gives a null resource instead of reaching the superclass constructor.
        if (drawable != null) {
            return new DrawableResourceImpl(drawable);
        }

        return null;
    }

    @Override
    public int getSize() {
        // This assumes 4 bytes per pixel, so 100x50 gives 20,000. A drawable with no intrinsic
        // size reports -1, so -1 * 100 * 4 = -400, which is raised to the minimum of 1.
        return Math.max(1, this.drawable.getIntrinsicWidth() * this.drawable.getIntrinsicHeight() * 4);
    }

    @Override
    public Class getResourceClass() {
        return drawable.getClass();
    }

    @Override
    public void recycle() {
        //no need
    }
}
