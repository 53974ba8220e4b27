package meta.descriptors;

/**
 * hashCode is redeclared here, and isSameAs accepts any object.
 */
public interface DivCoreView extends Annotated, DescriptorBase, TypeDescriptor {
    String getKey();

    String getSignature();

    @Override
    int hashCode();

    boolean isSameAs(Object obj);
}
