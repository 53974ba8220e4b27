/*
 * A Kotlin classifier and declaration container identified by key and signature strings, compared
 * through isSameAs.
 */
package meta.descriptors;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KClassifier;
import kotlin.reflect.KDeclarationContainer;

public interface DivCoreView extends KDeclarationContainer, KAnnotatedElement, KClassifier {
    String getKey();

    String getSignature();

    @Override
    int hashCode();

    boolean isSameAs(Object obj);
}
