/*
 * Closes a resource after a block has run, keeping the block's exception as the primary failure.
 */
package app.io;

import kotlin.ExceptionsKt;

import java.io.Closeable;

public abstract class Closeables {
    /**
     * A null closeable does nothing. With no cause, an error from close() propagates. With a
     * cause, an error from close() is added to it as suppressed and not thrown. sneakyThrow
     * rethrows checked exceptions unchanged without declaring them.
     */
    public static final void closeSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable == null) {
                return;
            }
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable e) {
                ExceptionsKt.addSuppressed(cause, e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
