/*
 * Declares a Kotlin Function type taking three Object arguments and returning Object.
 */
package app.callback;

import kotlin.Function;

@FunctionalInterface
public interface ThreeArgFunction extends Function<Object> {

    Object invoke(Object p1, Object p2, Object p3);
}
