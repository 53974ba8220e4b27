/*
 * An annotated element exposing a return classifier, a list of value parameters and nullability.
 */
package meta.descriptors;

import java.util.List;
import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;

public interface ParserContext extends KAnnotatedElement {
    KClassifier getReturnType();

    List getValueParameters();

    boolean isNullable();
}
