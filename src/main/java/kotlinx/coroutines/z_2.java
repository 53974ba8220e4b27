/*
 * Creates y_2 deferreds, typed as x_2, and completes them from a value or a Result.
 */
package kotlinx.coroutines;

import kotlin.Result;

public abstract class z_2 {

    public static final x_2 a(Object value) {
        y_2 deferred = new y_2(null);
        deferred.I(value);
        return deferred;
    }

    public static final x_2 b(x0_2 parent) {
        return new y_2(parent);
    }

    public static x_2 c(x0_2 parent, int mask, Object obj) {
        // Bit 0 of mask discards the parent: c(p, 1, o) calls b(null), while c(p, 0, o) calls
        // b(p). obj is ignored.
        if ((mask & 1) != 0) {
            parent = null;
        }
        return b(parent);
    }

    public static final boolean d(final x_2 deferred, Object result) {
        // A failed result passes its throwable to H; otherwise the result itself goes to I. The
        // boolean from the chosen call is returned.
        Throwable throwExceptionOrNull = Result.exceptionOrNull_impl(result);
        return throwExceptionOrNull == null ? deferred.I(result)
                : deferred.H(throwExceptionOrNull);
    }
}
