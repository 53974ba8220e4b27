/*
 * Declares a Kotlin Function type taking no arguments and returning an Object.
 */
package app.callback;

import kotlin.Function;

@FunctionalInterface
public interface ZeroArgFunction extends Function<Object> {

    Object invoke();
}
