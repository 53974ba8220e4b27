/*
 * Base property callable with const and lateinit flags, nesting the function base that getters
 * extend.
 */
package meta.descriptors;

import kotlin.reflect.KCallable;

public interface PropertyDescriptor extends KCallable<Object> {

    public interface FunctionDescriptorBase extends FunctionDescriptor {
    }

    boolean isConst();

    boolean isLateinit();
}
