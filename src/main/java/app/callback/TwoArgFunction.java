package app.callback;

import app.function.BaseFunction;

/**
 * Callback taking two untyped arguments and returning an untyped result.
 */
@FunctionalInterface
public interface TwoArgFunction extends BaseFunction {

    Object invoke(Object p1, Object p2);
}
