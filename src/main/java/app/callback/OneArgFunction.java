package app.callback;

import app.function.BaseFunction;

/**
 * Callback taking one untyped argument and returning an untyped result.
 */
@FunctionalInterface
public interface OneArgFunction extends BaseFunction {

    Object invoke(Object p1);
}
