package meta.descriptors;

public interface PropertyDescriptor extends DeclarationDescriptor {

    /**
     * Common supertype of the getter types nested in the property descriptor interfaces.
     */
    public interface FunctionDescriptorBase extends FunctionDescriptor {
    }

    boolean isConst();

    boolean isLateinit();
}
