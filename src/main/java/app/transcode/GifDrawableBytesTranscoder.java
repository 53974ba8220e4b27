/*
 * Copies the encoded bytes held in a frame drawable's buffer into a byte array resource. The input
 * resource is not recycled.
 */
package app.transcode;

import com.bumptech.glide.load.engine.Resource;

import app.buffer.ByteArrayResource;
import app.common.ByteBufferUtil;
import app.frame.FrameDrawable;
import app.load.Options;

import java.nio.ByteBuffer;

public class GifDrawableBytesTranscoder implements ResourceTranscoder {

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        FrameDrawable drawable = (FrameDrawable) toTranscode.get();
        ByteBuffer buffer = drawable.getBuffer();
        byte[] data = ByteBufferUtil.toBytes(buffer);
        return new ByteArrayResource(data);
    }
}
