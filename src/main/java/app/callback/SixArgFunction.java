package app.callback;

import app.function.BaseFunction;

/**
 * Callback taking six untyped arguments and returning an untyped result.
 */
@FunctionalInterface
public interface SixArgFunction extends BaseFunction {

    Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5, Object p6);
}
