/*
 * Describes a property read with no arguments: it exposes its delegate and a zero-argument getter
 * descriptor.
 */
package meta.descriptors;

import app.callback.ZeroArgFunction;

public interface DelegatedPropertyDescriptor extends PropertyDescriptor, ZeroArgFunction {
    Object getDelegate();

    DelegatedPropertyGetter getGetter();

    public interface DelegatedPropertyGetter extends FunctionDescriptorBase, ZeroArgFunction {
    }
}
