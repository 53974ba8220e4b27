package app.callback;

import app.function.BaseFunction;

/**
 * Callback taking five untyped arguments and returning an untyped result.
 */
@FunctionalInterface
public interface FiveArgFunction extends BaseFunction {

    Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5);
}
