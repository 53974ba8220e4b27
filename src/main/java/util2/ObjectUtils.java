package util2;

import java.util.Objects;

/**
 * Small {@link Objects} wrappers.
 */
public abstract class ObjectUtils {

    // Returns whether two objects are equal (null-safe).
    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    // Computes one combined hash for a variable number of field values.
    public static int hashAll(Object... values) {
        return Objects.hash(values);
    }

    // Returns non-null input; throws NullPointerException when input is null.
    public static Object requireNonNull(Object obj) {
        return Objects.requireNonNull(obj);
    }

    // Returns non-null input; throws NullPointerException with the given message when input is null.
    public static Object requireNonNull(Object obj, String message) {
        return Objects.requireNonNull(obj, message);
    }

    // Returns input string representation or provided fallback when input is null.
    public static String toString(Object o, String nullDefault) {
        return Objects.toString(o, nullDefault);
    }

}
