/*
 * Extends the one-argument property descriptor with a setter that takes two arguments.
 */
package meta.descriptors;

import app.callback.TwoArgFunction;

public interface PropertyWithSetter extends ParameterizedPropertyDescriptor, PropertyDescriptor {
    PropertySetter getSetter();

    public interface PropertySetter extends SimpleFunctionDescriptor, TwoArgFunction {
    }
}
