package app.callback;

import app.function.BaseFunction;

/**
 * Callback taking three untyped arguments and returning an untyped result.
 */
@FunctionalInterface
public interface ThreeArgFunction extends BaseFunction {

    Object invoke(Object p1, Object p2, Object p3);
}
