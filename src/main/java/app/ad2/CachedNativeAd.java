/*
 * Fetches a native ad's icon and wide image through ImageLoader into the public bitmap fields. For
 * NativeHomeAd instances each downloaded bitmap is also written to a cache file, and
 * notifyWhenValid runs once both callbacks are done. On a failed download, other subclasses fall
 * back to a bundled placeholder drawable, while NativeHomeAd reports onError to the listener. The
 * two flags are set by the callbacks and read by each other, so the order in which the downloads
 * finish does not matter.
 */
package app.ad2;

import free.vpn.unblock.fast.proxy.vpn.master.pro.lite.R;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;


import java.io.FileOutputStream;

import ad.BaseAd;

import app.image.ImageLoadCallback;
import app.image.ImageLoader;

public abstract class CachedNativeAd extends BaseAd {
    public Bitmap imageBitmap, iconBitmap;
    public String imageUrl, iconUrl, title, clickUrl, description;
    public float rating = 0f;
    /**
     * The icon callback sets imageLoaded and the image callback sets iconLoaded, so each flag
     * tells the other callback that its partner has finished.
     */
    volatile boolean iconLoaded = false, imageLoaded = false;

    /**
     * Loads the icon without writing a cache file.
     */
    void loadIcon() {
        loadIconToFile(null);
    }

    /**
     * Does nothing for an empty iconUrl, so no callback runs and no notification comes from this
     * side.
     */
    void loadIconToFile(final String iconCacheFile) {
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.load(context.getApplicationContext(), iconUrl, new ImageLoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    iconBitmap = bitmap;
                    imageLoaded = true;
                    if (CachedNativeAd.this instanceof NativeHomeAd) {
                        if (!TextUtils.isEmpty(iconCacheFile)) {
                            try {
                                FileOutputStream fos = new FileOutputStream(iconCacheFile);
                                // The file extension picks the format; any other name is written
                                // as JPEG, always at quality 100.
                                if (iconCacheFile.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (iconCacheFile.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                                fos.close();
                            } catch (Exception ignored) {

                            }
                        }

                        // Notifies only once the image callback has run too, whichever of the two
                        // finishes last, or at once for an ad without an image.
                        if (iconLoaded || TextUtils.isEmpty(imageUrl)) {
                            ((NativeHomeAd) (CachedNativeAd.this)).notifyWhenValid();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    imageLoaded = false;
                    if ((CachedNativeAd.this instanceof NativeHomeAd)) {
                        if (listener != null) listener.onError();
                    } else {
                        // Other subclasses show the bundled placeholder icon instead of failing.
                        iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.native_ad_load_icon);
                    }
                }
            });
        }
    }

    /**
     * Same flow for the wide image; for NativeHomeAd a successful download is also tracked as
     * loaded before the file is written.
     */
    void loadImageToFile(final String imageCacheFile) {
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.load(context.getApplicationContext(), imageUrl, new ImageLoadCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    imageBitmap = bitmap;
                    iconLoaded = true;
                    if ((CachedNativeAd.this instanceof NativeHomeAd)) {
                        trackLoaded();
                        if (!TextUtils.isEmpty(imageCacheFile)) {
                            try {
                                FileOutputStream fos = new FileOutputStream(imageCacheFile);
                                if (imageCacheFile.endsWith("png")) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                } else if (imageCacheFile.endsWith("webp")) {
                                    bitmap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
                                } else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                }
                                fos.flush();
                                fos.close();
                            } catch (Exception ignored) {

                            }
                        }

                        // Notifies if the icon callback has already run or there is no icon URL;
                        // e.g. the icon finishes first, then the image arrives, imageLoaded is
                        // true here and notifyWhenValid runs.
                        if (imageLoaded || TextUtils.isEmpty(iconUrl)) {
                            ((NativeHomeAd) (CachedNativeAd.this)).notifyWhenValid();
                        }
                    }
                }

                @Override
                public void onFailed() {
                    iconLoaded = false;
                    if ((CachedNativeAd.this instanceof NativeHomeAd)) {
                        if (listener != null) listener.onError();
                    } else {
                        try {
                            // If decoding the placeholder runs out of memory, imageBitmap stays
                            // null.
                            imageBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.native_ad_load_image);
                        } catch (OutOfMemoryError ignored) {

                        }
                    }
                }
            });
        }
    }
}
