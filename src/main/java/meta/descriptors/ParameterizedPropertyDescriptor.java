/*
 * Describes a property read with one argument: get and getDelegate both take it, and the getter
 * matches.
 */
package meta.descriptors;

import app.callback.OneArgFunction;

public interface ParameterizedPropertyDescriptor extends PropertyDescriptor, OneArgFunction {
    Object get(Object obj);

    Object getDelegate(Object obj);

    ParameterizedPropertyGetter getGetter();

    public interface ParameterizedPropertyGetter extends FunctionDescriptorBase, OneArgFunction {
    }
}
