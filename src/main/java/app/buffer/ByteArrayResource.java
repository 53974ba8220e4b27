/*
 * Exposes a byte array as an image-loading resource whose size is its length in bytes; get hands
 * back the stored array itself, and recycle releases nothing.
 */
package app.buffer;

import app.check.Checks;

import com.bumptech.glide.load.engine.Resource;

/**
 * A Resource wrapping byte arrays.
 */
public class ByteArrayResource implements Resource<byte[]> {
    private final byte[] bytes;

    public ByteArrayResource(byte[] byteArray) {
        // The array passes through Checks.requireNonNull before it is stored.
        this.bytes = Checks.requireNonNull(byteArray);
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public void recycle() {
    }
}
