/*
 * Extends the zero-argument property descriptor with a one-argument set and a setter descriptor.
 */
package meta.descriptors;

import app.callback.OneArgFunction;

public interface MutablePropertyDescriptor extends DelegatedPropertyDescriptor, PropertyDescriptor {
    MutablePropertySetter getSetter();

    void set(Object obj);

    public interface MutablePropertySetter extends SimpleFunctionDescriptor, OneArgFunction {
    }
}
