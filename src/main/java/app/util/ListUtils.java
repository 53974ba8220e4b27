package app.util;

import java.util.Collection;
import java.util.List;

/**
 * Null-safe list helpers.
 */
public class ListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * The first element, or null for a null or empty list.
     */
    public static <T> T getFirst(List<T> list) {
        return isEmpty(list) ? null : list.get(0);
    }

    public static void removeNulls(Collection<?> list) {
        if (list != null) {
            list.removeIf(item -> item == null);
        }
    }
}
