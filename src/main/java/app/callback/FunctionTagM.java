package app.callback;

import app.function.BaseFunction;

/**
 * Extends BaseFunction without adding any methods of its own.
 */
public interface FunctionTagM extends BaseFunction {
}
