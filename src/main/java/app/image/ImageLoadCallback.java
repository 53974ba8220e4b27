package app.image;

import android.graphics.Bitmap;

/**
 * Result of {@link ImageLoader#load}, delivered on the main thread.
 */
public interface ImageLoadCallback {
    void onLoaded(Bitmap bitmap);

    void onFailed();
}
