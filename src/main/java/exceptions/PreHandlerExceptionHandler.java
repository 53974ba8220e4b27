/*
 * A coroutine exception handler that, on API 26 and 27 only, passes the exception to the handler
 * returned by Thread's static getUncaughtExceptionPreHandler on the current thread. That method is
 * found by reflection once and the result is cached in _preHandler. On other API levels, or when
 * the lookup or call fails, this handler does nothing with the exception.
 */
package exceptions;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds this until the lookup has run, then the found method or null
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        super(CoroutineExceptionHandler.Key);
    }

    /**
     * The lookup runs on the first call only. The method is kept only if it is public and static,
     * and any Throwable caches null, so a failed lookup is never retried.
     */
    private Method findPreHandler() {
        Object obj = this._preHandler;
        if (obj != this) {
            return (Method) obj;
        }
        try {
            Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", (Class[]) null);
            if (!Modifier.isPublic(declaredMethod.getModifiers()) || !Modifier.isStatic(declaredMethod.getModifiers())) {
                declaredMethod = null;
            }
            this._preHandler = declaredMethod;
            return declaredMethod;
        } catch (Throwable unused) {
            this._preHandler = null;
            return null;
        }
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        Method preHandler;
        Object obj;
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = null;
        // The pre-handler is only consulted on API 26 and 27
        try {
            // The method is static, so it is invoked with a null receiver. The result is used only
            // when it is non-null and implements UncaughtExceptionHandler.
            if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28 && (preHandler = findPreHandler()) != null && (obj = preHandler.invoke(null, null)) != null && (obj instanceof Thread.UncaughtExceptionHandler)) {
                uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) obj;
            }
        } catch (IllegalAccessException | InvocationTargetException unused) {
            uncaughtExceptionHandler = null;
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler2 = uncaughtExceptionHandler;
        if (uncaughtExceptionHandler2 != null) {
            // The exception is reported against whichever thread is running the coroutine's
            // failure handling.
            uncaughtExceptionHandler2.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
