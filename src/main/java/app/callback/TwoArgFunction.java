/*
 * Declares a Kotlin Function type taking two Object arguments and returning Object.
 */
package app.callback;

import kotlin.Function;

@FunctionalInterface
public interface TwoArgFunction extends Function<Object> {

    Object invoke(Object p1, Object p2);
}
