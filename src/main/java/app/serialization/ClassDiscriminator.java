/*
 * Annotation kept at runtime carrying one discriminator string, readable by reflection.
 */
package app.serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)

public @interface ClassDiscriminator {

    String discriminator();
}
