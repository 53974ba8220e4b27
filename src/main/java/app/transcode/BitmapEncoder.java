/*
 * Compresses a bitmap resource into an in-memory byte array resource. The default is JPEG at
 * quality 100; the second constructor sets another format and quality.
 */
package app.transcode;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.Resource;

import app.buffer.ByteArrayResource;
import app.load.Options;

import java.io.ByteArrayOutputStream;

/**
 * 将Bitmap编码成字节数组
 */
public class BitmapEncoder implements ResourceTranscoder {

    private final Bitmap.CompressFormat compressFormat;
    private final int quality;

    public BitmapEncoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapEncoder(Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Bitmap bitmap = (Bitmap) toTranscode.get();
        bitmap.compress(compressFormat, quality, os);

        // The input is recycled once its pixels are compressed into the stream, so callers must
        // not use it after transcode returns.
        toTranscode.recycle();

        return new ByteArrayResource(os.toByteArray());
    }
}
