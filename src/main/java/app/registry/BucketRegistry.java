package app.registry;

import app.codec.DataResourceEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//data与resource对应的编码器注册器
public class BucketRegistry {
    /**
     * Bucket order. Both lookups walk buckets in this order, so it sets encoder priority.
     */
    private final List<String> keys = new ArrayList<String>();
    private final Map<String, List<Entry<?, ?>>> buckets =
            new HashMap<String, List<Entry<?, ?>>>();

    @SuppressWarnings("unchecked")
    public synchronized <T, Z> List<DataResourceEncoder<T, Z>> getEncoders(
            Class<T> dataClass, Class<Z> resourceClass) {
        // Matches come ordered by bucket, then by insertion within a bucket. The list is empty,
        // never null, when nothing matches.
        List<DataResourceEncoder<T, Z>> result = new ArrayList<>();
        for (String bucket : keys) {
            List<Entry<?, ?>> entries = buckets.get(bucket);
            // A name can be in keys without entries after reorderKeys lists a bucket nobody added
            // to.
            if (entries == null) {
                continue;
            }

            for (Entry<?, ?> entry : entries) {
                if (entry.handles(dataClass, resourceClass)) {
                    result.add((DataResourceEncoder<T, Z>) entry.encoder);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T, Z> List<Class<Z>> getUniqueEncoders(
            Class<T> dataClass, Class<Z> resourceClass) {
        // Each matching resource class appears once, in first-seen order.
        List<Class<Z>> result = new ArrayList<>();
        for (String bucket : keys) {
            List<Entry<?, ?>> entries = buckets.get(bucket);

            if (entries == null) {
                continue;
            }

            for (Entry<?, ?> entry : entries) {
                if (entry.handles(dataClass, resourceClass)) {
                    Class<Z> entryClass = (Class<Z>) entry.resourceClass;
                    if (!result.contains(entryClass)) {
                        result.add(entryClass);
                    }
                }
            }
        }
        return result;
    }

    public synchronized <T, Z> void add(
            String bucket,
            DataResourceEncoder<T, Z> encoder,
            Class<T> dataClass,
            Class<Z> resourceClass) {
        getBucket(bucket).add(new Entry<>(dataClass, resourceClass, encoder));
    }

    /**
     * Listed names come first in the given order, then earlier names not listed, in their old
     * order. For example, keys [a,b,c] with newOrder [c,x] become [c,x,a,b].
     */
    public synchronized void reorderKeys(final List<String> newOrder) {
        List<String> previousKeys = new ArrayList<String>(keys);
        keys.clear();
        for (String key : newOrder) {
            keys.add(key);
        }

        for (String key : previousKeys) {
            if (!newOrder.contains(key)) {
                keys.add(key);
            }
        }
    }

    /**
     * On first use, creates the bucket and appends its name to the order.
     */
    private synchronized List<Entry<?, ?>> getBucket(String bucket) {
        if (!keys.contains(bucket)) {
            keys.add(bucket);
        }

        List<Entry<?, ?>> entries = buckets.get(bucket);
        if (entries == null) {
            entries = new ArrayList<Entry<?, ?>>();
            buckets.put(bucket, entries);
        }
        return entries;
    }

    private static class Entry<Data, Resource> {
        private final Class<Data> dataClass;
        final Class<Resource> resourceClass;
        final DataResourceEncoder<Data, Resource> encoder;

        public Entry(Class<Data> dataClass,
                     Class<Resource> resourceClass,
                     DataResourceEncoder<Data, Resource> encoder) {
            this.dataClass = dataClass;
            this.resourceClass = resourceClass;
            this.encoder = encoder;
        }

        /**
         * Data matches when the registered class is dataClass or a supertype. Resource matches the
         * other way round: the registered resource class must be resourceClass or a subtype.
         */
        public boolean handles(Class<?> dataClass, Class<?> resourceClass) {
            return this.dataClass.isAssignableFrom(dataClass)
                    && resourceClass.isAssignableFrom(this.resourceClass);
        }
    }
}
