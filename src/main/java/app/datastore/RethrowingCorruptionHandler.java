/*
 * Treats DataStore corruption as fatal by throwing the same CorruptionException back to the
 * caller, so no replacement data is ever produced.
 */
package app.datastore;

import androidx.datastore.core.CorruptionException;
import androidx.datastore.core.CorruptionHandler;
import kotlin.coroutines.Continuation;

/**
 * 数据损坏时,直接重新抛出异常
 */
public final class RethrowingCorruptionHandler implements CorruptionHandler {

    @Override
    public Object handleCorruption(CorruptionException ex, Continuation continuation) {
        throw sneakyThrow(ex);
    }

    // 抛出受检异常而无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked exception propagates unwrapped. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
