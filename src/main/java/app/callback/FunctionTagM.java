/*
 * Declares an empty interface that only extends Kotlin's Function<Object>, adding nothing.
 */
package app.callback;

import kotlin.Function;

public interface FunctionTagM extends Function<Object> {
}
