package app.callback;

import app.function.BaseFunction;

/**
 * Callback with no arguments; the result may be any object or null.
 */
@FunctionalInterface
public interface ZeroArgFunction extends BaseFunction {

    Object invoke();
}
