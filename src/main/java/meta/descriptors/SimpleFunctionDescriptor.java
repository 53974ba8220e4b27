/*
 * A function descriptor with no members of its own; the setter descriptors extend it.
 */
package meta.descriptors;

public interface SimpleFunctionDescriptor extends FunctionDescriptor {
}
