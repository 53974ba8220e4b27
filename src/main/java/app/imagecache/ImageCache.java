/*
 * Static helpers around the com.bumptech.glide image library. isImageCached looks a URL up in the
 * image_manager_disk_cache folder under the app cache directory, keyed by hashKey, and starts a
 * request for the URL when no entry is found. loadImage sends a URL into an ImageView. Neither
 * method keeps any state between calls.
 */
package app.imagecache;

import J1.k_2;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.engine.h_2;

import java.io.File;
import java.security.MessageDigest;

import n1.b_2;

public abstract class ImageCache {
    public static boolean isImageCached(Context context, String url) {
        if (TextUtils.isEmpty(url)) return false;

        b_2 cache = null;
        try {
            String cacheDir = context.getCacheDir().getAbsolutePath() + File.separator + "image_manager_disk_cache";
            // The last argument is 1024*1024*250 = 262,144,000. The handle opened here is closed
            // in the finally block on every path, including the early returns.
            cache = b_2.T(new File(cacheDir), 1, 1, 1024 * 1024 * 250);

            String hashKey = hashKey(url);
            if (TextUtils.isEmpty(hashKey)) {
                return false;
            }

            b_2.e_2 snapshot = cache.L(hashKey);
            // The URL counts as cached only when the lookup returns an entry whose index-0 file
            // exists on disk.
            boolean isCached = (snapshot != null) && (snapshot.a(0) != null) && (snapshot.a(0).exists());
            if (!isCached) {
                // On a miss, a request for the URL is built and t0 is called on it, and this call
                // still returns false.
                f_2 glideRequest = (f_2) com.bumptech.glide.b_2.t(context).p(url).e(h_2.c);
                glideRequest.t0();
            }
            return isCached;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cache != null) {
                try {
                    cache.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an exception, which is printed and treated as not cached.
        return false;
    }


    public static void loadImage(Context context, String url, ImageView imageView) {
        // A null view, a null context or an empty URL is ignored without any error.
        if (imageView == null || context == null || TextUtils.isEmpty(url)) return;

        f_2 glideRequest = (f_2) com.bumptech.glide.b_2.t(context.getApplicationContext()).c().q0(url).e(h_2.c);
        glideRequest.n0(imageView);
    }


    /**
     * Returns null for an empty key or on any exception, and isImageCached treats that as a miss.
     * Otherwise it takes the SHA-256 digest of the key's UTF-8 bytes, after digestUpdater.b has
     * been given the digest, and passes it to k_2.s.
     */
    private static String hashKey(String key) {
        if (TextUtils.isEmpty(key)) return null;
        try {
            p1.b_2 digestUpdater = I1.a_2.c();
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            mDigest.update(key.getBytes("UTF-8"));
            digestUpdater.b(mDigest);
            return k_2.s(mDigest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
