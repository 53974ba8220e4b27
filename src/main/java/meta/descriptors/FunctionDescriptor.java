/*
 * A Kotlin callable that is also a function, exposing external, infix, inline, operator and
 * suspend flags.
 */
package meta.descriptors;

import kotlin.Function;
import kotlin.reflect.KCallable;

public interface FunctionDescriptor extends KCallable<Object>, Function<Object> {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
