/*
 * Returns whatever hash the Hashable computes for itself, unchanged.
 */
package data.hash;

import com.yandex.div.data.Hashable;

public abstract class HashHelper {
    public static int computeHash(Hashable hashable) {
        return hashable.hash();
    }
}
