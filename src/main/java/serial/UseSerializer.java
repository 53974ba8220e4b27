/*
 * Runtime-visible annotation naming a serializer class; with defaults to Codec.
 */
package serial;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface UseSerializer {

    Class with() default Codec.class;
}
