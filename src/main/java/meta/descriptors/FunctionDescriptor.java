package meta.descriptors;

import meta.annotations.FunctionAnnotations;

public interface FunctionDescriptor extends DeclarationDescriptor, FunctionAnnotations {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    @Override
    boolean isSuspend();
}
