package app.registry;

import app.key.ClassTripleKey;
import app.transcode.IdentityTranscoder;

import com.bumptech.glide.load.engine.g_2;
import com.bumptech.glide.load.engine.q_2;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Caches load paths per data, resource and transcode class triple.
 */
public class LoadPathCache {
    /**
     * Stored by put in place of a null path, so a known miss differs from an absent entry.
     */
    private static final q_2<?, ?, ?> EMPTY_PATH = new q_2<Object, Object, Object>(Object.class,
            Object.class, Object.class,
            Collections.singletonList(new g_2<Object, Object, Object>(Object.class,
                    Object.class, Object.class, Collections.emptyList(),
                    new IdentityTranscoder(), null)), null);
    private final androidx.collection.a_2<ClassTripleKey, q_2<?, ?, ?>> cache = new androidx.collection.a_2<>();
    /**
     * One spare key reused by get to avoid allocating per lookup. getAndSet(null) gives it to one
     * thread at a time, and a concurrent caller builds its own.
     */
    private final AtomicReference<ClassTripleKey> reusableKey = new AtomicReference<>();

    private ClassTripleKey getKey(Class<?> dataClass, Class<?> resourceClass, Class<?> transcodeClass) {
        ClassTripleKey key = reusableKey.getAndSet(null);
        if (key == null) {
            key = new ClassTripleKey();
        }
        key.set(dataClass, resourceClass, transcodeClass);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <Data, TResource, Transcode> q_2<Data, TResource, Transcode> get(
            Class<Data> dataClass, Class<TResource> resourceClass, Class<Transcode> transcodeClass) {
        ClassTripleKey key = getKey(dataClass, resourceClass, transcodeClass);
        q_2<Data, TResource, Transcode> result;

        synchronized (cache) {
            result = (q_2<Data, TResource, Transcode>) cache.get(key);
        }
        // Returned only after the lookup so no other thread rewrites it mid-get.
        reusableKey.set(key);

        // null means the triple was never put. EMPTY_PATH means it was put with no path.
        return result;
    }

    public boolean isEmptyPath(q_2<?, ?, ?> result) {
        return EMPTY_PATH.equals(result);
    }

    public <Data, TResource, Transcode> void put(
            Class<Data> dataClass,
            Class<TResource> resourceClass,
            Class<Transcode> transcodeClass,
            q_2<Data, TResource, Transcode> path) {
        synchronized (cache) {
            // Always a fresh key, since the map keeps the stored key and the spare one gets
            // rewritten.
            cache.put(
                    new ClassTripleKey(dataClass, resourceClass, transcodeClass), path == null ? EMPTY_PATH : path);
        }
    }
}
