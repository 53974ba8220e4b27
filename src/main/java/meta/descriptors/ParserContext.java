package meta.descriptors;

import java.util.List;

public interface ParserContext extends DescriptorBase {
    TypeDescriptor getReturnType();

    /**
     * Returns a raw List, so the element type is not fixed here.
     */
    List getValueParameters();

    boolean isNullable();
}
