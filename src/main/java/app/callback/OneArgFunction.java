/*
 * Declares a Kotlin Function type taking one Object argument and returning Object.
 */
package app.callback;

import kotlin.Function;

@FunctionalInterface
public interface OneArgFunction extends Function<Object> {

    Object invoke(Object p1);
}
