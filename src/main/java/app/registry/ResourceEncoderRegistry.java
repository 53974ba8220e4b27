package app.registry;

import app.codec.DataEncoder;

import java.util.ArrayList;
import java.util.List;

/**
 * data类型编码器注册表
 */
public class ResourceEncoderRegistry {
    private final List<Entry<?>> entries = new ArrayList<Entry<?>>();

    /**
     * Appends. A second registration for the same class is kept but never returned.
     */
    public synchronized <Z> void add(Class<Z> dataClass, DataEncoder encoder) {
        entries.add(new Entry<Z>(dataClass, encoder));
    }

    /**
     * The first entry whose class is dataClass or one of its supertypes wins, so earlier
     * registrations take priority. Returns null when none matches.
     */
    public synchronized <Z> DataEncoder<Z> getEncoder(Class<Z> dataClass) {
        for (Entry<?> entry : entries) {
            if (entry.handles(dataClass)) {
                @SuppressWarnings("unchecked") Entry<Z> casted = (Entry<Z>) entry;
                return (DataEncoder<Z>) casted.encoder;
            }
        }
        return null;
    }

    private static final class Entry<T> {
        private final Class<T> dataClass;
        final DataEncoder<T> encoder;

        Entry(Class<T> dataClass, DataEncoder<T> encoder) {
            this.dataClass = dataClass;
            this.encoder = encoder;
        }

        boolean handles(Class<?> dataClass) {
            return this.dataClass.isAssignableFrom(dataClass);
        }
    }
}
