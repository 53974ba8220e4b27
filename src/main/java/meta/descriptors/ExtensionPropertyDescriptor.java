/*
 * Describes a property read with two arguments, with a two-argument delegate lookup and a matching
 * getter descriptor.
 */
package meta.descriptors;

import app.callback.TwoArgFunction;

public interface ExtensionPropertyDescriptor extends PropertyDescriptor, TwoArgFunction {
    Object getDelegate(Object obj, Object obj2);

    ExtensionPropertyGetter getGetter();

    public interface ExtensionPropertyGetter extends FunctionDescriptorBase, TwoArgFunction {
    }
}
