/*
 * Declares a Kotlin Function type taking six Object arguments and returning Object.
 */
package app.callback;

import kotlin.Function;

@FunctionalInterface
public interface SixArgFunction extends Function<Object> {

    Object invoke(Object p1, Object p2, Object p3, Object p4, Object p5, Object p6);
}
