package app.registry;

import app.codec.DataDecoder;

import java.util.ArrayList;
import java.util.List;

public class ResourceDecoderRegistry {
    private final List<Entry<?>> entries = new ArrayList<Entry<?>>();

    /**
     * Appends. A later entry for a class already covered is never returned.
     */
    public synchronized <T> void add(Class<T> dataClass, DataDecoder decoder) {
        entries.add(new Entry<>(dataClass, decoder));
    }

    /**
     * Scans in registration order. The first entry whose class is resourceClass or a supertype
     * wins, and the result is null when none does.
     */
    public synchronized <T> DataDecoder
    getDecoder(Class<T> resourceClass) {
        int size = entries.size();

        for (int i = 0; i < size; i++) {
            Entry<?> entry = entries.get(i);

            if (entry.handles(resourceClass)) {
                return entry.decoder;
            }
        }

        return null;
    }

    private static final class Entry<T> {
        private final Class<T> dataClass;
        final DataDecoder decoder;

        Entry(Class<T> dataClass, DataDecoder decoder) {
            this.dataClass = dataClass;
            this.decoder = decoder;
        }

        boolean handles(Class<?> dataClass) {
            return this.dataClass.isAssignableFrom(dataClass);
        }
    }
}
