/*
 * Static entry points that each forward their arguments unchanged to the same-named method of
 * JobKt__JobKt and return its result, if any. Callers can reach those functions through this class
 * without naming JobKt__JobKt. Nothing here keeps state or checks its arguments.
 */
package kotlinx.coroutines;

import continuation.SuspendContinuation;

import java.util.concurrent.CancellationException;

public abstract class z0_2 {

    public static final A_2 a(final x0_2 parent) {
        return JobKt__JobKt.a(parent);
    }

    /**
     * The extra int and Object arguments are passed through as is, like those of d, g and m below;
     * what they mean lies in JobKt__JobKt.
     */
    public static A_2 b(x0_2 parent, int i, Object obj) {
        return JobKt__JobKt.b(parent, i, obj);
    }


    /**
     * Takes a coroutine context and a cancellation exception, which is handed on unchanged, as in
     * f below.
     */
    public static final void c(kotlin.coroutines.d_2 coroutineContext, CancellationException cancellationException) {
        JobKt__JobKt.c(coroutineContext, cancellationException);
    }

    public static void d(kotlin.coroutines.d_2 coroutineContext, CancellationException cancellationException, int i, Object obj) {
        JobKt__JobKt.d(coroutineContext, cancellationException, i, obj);
    }

    /**
     * Takes a continuation, so it is called from suspending code; its Object result is whatever
     * JobKt__JobKt.e returns.
     */
    public static final Object e(x0_2 job, SuspendContinuation continuation) {
        return JobKt__JobKt.e(job, continuation);
    }


    public static final void f(kotlin.coroutines.d_2 coroutineContext, CancellationException cancellationException) {
        JobKt__JobKt.f(coroutineContext, cancellationException);
    }

    public static void g(kotlin.coroutines.d_2 coroutineContext, CancellationException cancellationException, int i, Object obj) {
        JobKt__JobKt.g(coroutineContext, cancellationException, i, obj);
    }

    /**
     * Returns the d0_2 that JobKt__JobKt.h gives back for the job and the handle passed in.
     */
    public static final d0_2 h(x0_2 job, d0_2 disposableHandle) {
        return JobKt__JobKt.h(job, disposableHandle);
    }


    public static final void i(kotlin.coroutines.d_2 coroutineContext) {
        JobKt__JobKt.i(coroutineContext);
    }

    public static final void j(x0_2 job) {
        JobKt__JobKt.j(job);
    }

    public static final x0_2 k(kotlin.coroutines.d_2 coroutineContext) {
        return JobKt__JobKt.k(coroutineContext);
    }

    /**
     * The boolean and the A0_2 handler reach JobKt__JobKt.l in the same order they arrive here.
     */
    public static final d0_2 l(x0_2 job, boolean onCancelling, A0_2 handler) {
        return JobKt__JobKt.l(job, onCancelling, handler);
    }

    public static d0_2 m(x0_2 job, boolean z, A0_2 childHandle, int i, Object obj) {
        return JobKt__JobKt.m(job, z, childHandle, i, obj);
    }
}
