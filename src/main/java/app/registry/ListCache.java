package app.registry;

import app.key.ClassTripleKey;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ListCache {
    private final AtomicReference<ClassTripleKey> reusableKey = new AtomicReference<>();
    private final androidx.collection.a_2<ClassTripleKey, List<Class<?>>> cache = new androidx.collection.a_2<>();

    public List<Class<?>> get(Class<?> modelClass, Class<?> dataClass, Class<?> transcodeClass) {
        // Borrows the single spare key. A concurrent caller finds null and allocates its own.
        ClassTripleKey key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new ClassTripleKey(modelClass, dataClass, transcodeClass);
        } else {
            key.set(modelClass, dataClass, transcodeClass);
        }

        List<Class<?>> result;
        synchronized (cache) {
            result = cache.get(key);
        }

        // Released only after the lookup so another thread cannot rewrite it mid-get.
        reusableKey.set(key);

        return result;
    }

    public void put(
            Class<?> modelClass,
            Class<?> dataClass,
            Class<?> transcodeClass,
            List<Class<?>> classes) {
        synchronized (cache) {
            // A fresh key, since the spare key is rewritten on every get.
            cache.put(new ClassTripleKey(modelClass, dataClass, transcodeClass), classes);
        }
    }
}
