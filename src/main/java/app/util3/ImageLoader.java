/*
 * Loads remote images into views through Glide, and checks whether a list of URLs is already in
 * Glide's on-disk image cache. loadImage decodes a bitmap with a cross-fade. preloadImages opens
 * the cache folder directly with DiskLruCache, derives each URL's entry key with hashKey and
 * queues a Glide preload for each URL it can't find. Both paths use DiskCacheStrategy.DATA, so a
 * URL preloaded here can later be served from disk to loadImage.
 */
package app.util3;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.util.Util;
import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import com.bumptech.glide.disklrucache.DiskLruCache;

public abstract class ImageLoader {
    public static void loadImage(Context context, String url, ImageView imageView) {
        if (imageView != null && context != null && !TextUtils.isEmpty(url)) {
            // Using the application context keeps the request from being tied to an Activity's
            // lifecycle; a null view, null context or empty URL skips loading.
            Glide.with(context.getApplicationContext()).asBitmap().load(url).diskCacheStrategy(DiskCacheStrategy.DATA).transition(BitmapTransitionOptions.withCrossFade()).into(imageView);
        }
    }

    // SHA-256 key under which the source is stored in the image disk cache.
    private static String hashKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            // The signature's bytes are fed in after the URL bytes; the key must be built in this
            // order to match the names of the cache entries.
            EmptySignature digestUpdater = EmptySignature.obtain();
            MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            sha256Digest.update(key.getBytes("UTF-8"));
            digestUpdater.updateDiskCacheKey(sha256Digest);
            return Util.sha256BytesToHex(sha256Digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Returns true only if every url is already in the disk cache; missing ones are requested.
    public static boolean preloadImages(Context context, List<String> urls) {
        if (context == null || urls == null || urls.isEmpty()) {
            return false;
        }
        // Opens the folder under getCacheDir with app version 1, one value per entry and a 250 MiB
        // limit (262144000 = 250 × 1024 × 1024 bytes); try-with-resources closes the cache on
        // every return path.
        try (DiskLruCache diskLruCache = DiskLruCache.open(new File(context.getCacheDir(), "image_manager_disk_cache"), 1, 1, 262144000L)) {
            boolean cached = true;
            for (String url : urls) {
                String key = hashKey(url);
                if (TextUtils.isEmpty(key)) {
                    // A URL whose key can't be computed ends the check at once with false, and the
                    // URLs after it are not preloaded.
                    return false;
                }
                DiskLruCache.Value snapshot = diskLruCache.get(key);
                // An entry counts as cached only if a snapshot exists and its first file is
                // present on disk.
                boolean found = (snapshot == null || snapshot.getFile(0) == null || !snapshot.getFile(0).exists()) ? false : true;
                if (!found) {
                    Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.DATA).preload();
                }
                // Once any URL is missing, cached stays false, but the loop keeps going so every
                // missing URL still gets a preload.
                cached = cached && found;
            }
            return cached;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
