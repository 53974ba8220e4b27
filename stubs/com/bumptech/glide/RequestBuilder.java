// Stand-in for Glide's RequestBuilder; see Glide. Work runs on a background thread; a failed
// download leaves the view or cache as it was.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public class RequestBuilder<TranscodeType> {
    private final Context context;
    private String url;

    RequestBuilder(Context context) {
        this.context = context;
    }

    public RequestBuilder<TranscodeType> load(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    public RequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> options) {
        return this;
    }

    public void into(ImageView view) {
        String source = url;
        new Thread(() -> {
            byte[] data = fetch(source);
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                view.post(() -> view.setImageBitmap(bitmap));
            }
        }, "glide-load").start();
    }

    public void preload() {
        String source = url;
        new Thread(() -> fetch(source), "glide-preload").start();
    }

    // The image bytes from the disk cache, else downloaded and cached (the project only asks for DATA).
    private byte[] fetch(String source) {
        if (source == null) {
            return null;
        }
        try {
            DiskLruCache cache = DiskLruCache.open(new File(context.getCacheDir(), "image_manager_disk_cache"), 1, 1, 262144000L);
            String key = cacheKey(source);
            DiskLruCache.Value cached = cache.get(key);
            if (cached != null && cached.getFile(0).exists()) {
                return Files.readAllBytes(cached.getFile(0).toPath());
            }
            byte[] data = download(source);
            if (data != null) {
                DiskLruCache.Editor editor = cache.edit(key);
                if (editor != null) {
                    try (OutputStream out = new FileOutputStream(editor.getFile(0))) {
                        out.write(data);
                    }
                    editor.commit();
                }
            }
            cache.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static String cacheKey(String source) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(source.getBytes(StandardCharsets.UTF_8));
        EmptySignature.obtain().updateDiskCacheKey(digest);
        return Util.sha256BytesToHex(digest.digest());
    }

    private static byte[] download(String source) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }
}
