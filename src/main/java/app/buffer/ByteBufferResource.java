/*
 * Wraps one ByteBuffer so that each rewindAndGet call hands out that same buffer with its position
 * reset to 0; the nested Factory builds such wrappers for ByteBuffer data.
 */
package app.buffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import app.rewind.Rewinder;

/**
 * A Rewinder that resets a ByteBuffer to position 0 before returning it.
 */
public class ByteBufferResource implements Rewinder<ByteBuffer> {
    private final ByteBuffer buffer;

    public ByteBufferResource(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    @Override
    public void cleanup() {
    }

    public static class Factory implements Rewinder.Factory<ByteBuffer> {

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public Rewinder<ByteBuffer> build(ByteBuffer data) {
            // Delegates to wrap, so both entry points build a fresh wrapper around the given
            // buffer.
            return wrap(data);
        }

        public Rewinder<ByteBuffer> wrap(ByteBuffer buffer) {
            return new ByteBufferResource(buffer);
        }
    }
}
